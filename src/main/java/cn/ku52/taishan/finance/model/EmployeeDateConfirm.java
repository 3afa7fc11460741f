/*
 * Plain data record of one employee's status for a date, whether entering and leaving is allowed
 * or it is a rest day, written with snake_case JSON keys.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 *
 * 保洁员确认日程 进出门
 *
 */
@Data @Builder @AllArgsConstructor @NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeDateConfirm {

  /**
   * An unset status is 0, which matches none of these codes.
   */
  public static final int STATUS_YES = 10;   //允许进出
  public static final int STATUS_NO = 20;    //否允许进出
  public static final int STATUS_REST = 30;    //休息

  private long id;

  private long userId;

  private long employeeId;

  /**
   * Kept as a String; no date format is checked here.
   */
  private String date;      // 当天的日期

  private int status;   // STATUS_YES / STATUS_NO / STATUS_REST

  private int operateEmployeeId;

  private long createdAt;
  private long updatedAt;

}
