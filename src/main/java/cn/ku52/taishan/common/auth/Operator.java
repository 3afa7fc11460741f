/*
 * A plain pair of user id and employee id, with Lombok accessors, builder and constructors.
 */
package cn.ku52.taishan.common.auth;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Operator {

    private long userId;

    private long employeeId;
}
