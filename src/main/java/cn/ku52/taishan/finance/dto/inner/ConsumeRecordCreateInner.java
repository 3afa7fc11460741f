/*
 * Carries the text for one consumption record entry: type, hand, room, employee names and ids,
 * project and the quantities before and after.
 */
package cn.ku52.taishan.finance.dto.inner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConsumeRecordCreateInner {
    /**
     * 记录类型, 0 或以下不记录
     */
    private int type;
    private String hand;
    private String room;
    private String employee;
    /**
     * employeeIds is a single string, not a list.
     */
    private String employeeIds;
    private String project;
    private String beforeQuantity;
    private String quantity;
}
