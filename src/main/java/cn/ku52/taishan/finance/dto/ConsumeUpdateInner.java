/*
 * Holds the changes to one consume.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One consume change of the pad's update; a null field is left unchanged.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConsumeUpdateInner {
    private String id;
    private String quantity;
    /**
     * Wrapper types give the null that marks a field unchanged; quantity is text.
     */
    private Integer clockType;
    private Long projectId;
    private Long employeeId;
    private Long roomId;
}
