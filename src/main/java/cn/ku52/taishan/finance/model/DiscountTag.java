/*
 * Plain data record of a named discount tag with its content and a validEnd time; Lombok builds
 * accessors and a builder, and JSON keys are snake_case, such as valid_end.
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
public class DiscountTag {

	private long id;
	private long userId;
	private String tag;
	private String content;
	private long validEnd;
	private long createdAt;
	private long updatedAt;
}
