/*
 * Plain data record for an employee rating tied to an order; Lombok supplies accessors,
 * constructors and a builder, and Jackson maps fields to snake_case keys such as employee_id.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 员工评价
 */
@Data @Builder @NoArgsConstructor @AllArgsConstructor
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class EmployeeComment {

  /**
   * Each call builds a new mutable list holding 1 through 5, using an anonymous ArrayList subclass
   * with an instance initializer.
   */
  public static List<Integer> scoreList() {
    return new ArrayList<Integer>() {
      {
        add(1);
        add(2);
        add(3);
        add(4);
        add(5);
      }
    };
  }

  private long id;

  private long userId;

  private String orderId;    // 订单业务ID

  private long employeeId;  // 员工标识

  private long starLevel;

  /**
   * Nothing in this class limits score to the values from scoreList.
   */
  private int score;

  private long createdAt;
  private long updatedAt;
  private long clearTime;
}
