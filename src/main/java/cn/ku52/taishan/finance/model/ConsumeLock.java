/*
 * Plain data holder linking a consume id to an employee id; Lombok generates accessors, both
 * constructors, a builder and equality over all five fields.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsumeLock {
    private long id;
    private String consumeId;
    private long employeeId;
    private long createdAt;
    private long updatedAt;
}
