/*
 * Plain data record linking a user id to a hand id with an on/off status; Lombok generates
 * accessors and a builder, and Jackson writes snake_case keys.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data @Builder @AllArgsConstructor @NoArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class DoorHand {
  /**
   * A default-constructed instance has status 0, which matches neither constant.
   */
  public static final int STATUS_OFF = 10;
  public static final int STATUS_ON  = 20;

  private long id;
  private long userId;
  private long handId;
  private int status;       // STATUS_OFF / STATUS_ON
  private long createdAt;
  private long updatedAt;
}
