/*
 * Plain data record of one consume entry: Lombok generates accessors, equality, toString, both
 * constructors and a builder, and Jackson maps each field to a snake_case JSON key, so userId
 * reads and writes as user_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ConsumeRecord {

	/**
	 * Codes for operateType, spaced in steps of ten from 10 to 60.
	 */
	public static final int OPERATE_TYPE_MANUAL = 10;
	public static final int OPERATE_TYPE_RESTAURANT = 20;
	public static final int OPERATE_TYPE_TIMING = 30;
	public static final int OPERATE_TYPE_AUTO = 40;
	public static final int OPERATE_TYPE_OVERTIME = 50;
	public static final int OPERATE_TYPE_QRCODE = 60;

	/**
	 * Codes for type; the values 10 to 40 also occur among the operateType codes, so check which
	 * field a number belongs to.
	 */
	public static final int TYPE_PLUS = 10;
	public static final int TYPE_MINUS = 20;
	public static final int TYPE_PROJECT = 30;
	public static final int TYPE_EMPLOYEE = 40;
	
	private long id;
	private long userId;
	private String consumeId;
	private int type;

	private String hand;
	private long handId;
	private String room;
	private long roomId;
	private String employee;
	/**
	 * Held as one string, unlike the single long id fields beside it.
	 */
	private String employeeIds;
	private String project;
	private long projectId;

	/**
	 * Quantities are strings, so callers must parse them before any arithmetic.
	 */
	private String beforeQuantity;
	private String quantity;
	private String clockTypeString;
	private int clockType;
	private long beginTime;
	private long endTime;
	private long billTime;
	private long billEmployee;

	private String remark;
	private int operateType;
	private long operator;

	private long createdAt;
	private long updatedAt;
	private long clearTime;
}
