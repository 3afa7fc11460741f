/*
 * Gathers everything needed to assemble one consumption: bill and hand, project and its flags,
 * service details, quantities before and after, room, seller and operator, the pad and creation
 * switches, and the work rows and employee numbers. The two lists start empty through
 * @Builder.Default, so a builder that skips them still gives lists that can be added to.
 */
package cn.ku52.taishan.finance.dto.inner;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import cn.ku52.taishan.finance.dto.WorkDto;

import java.util.ArrayList;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConsumeAssembleInnerDto {
    private long userId;
    private String billId;
    private long billCreatedAt;
    private long billEmployeeId;
    private long handId;
    private String handNumber;
    private long projectId;
    private String projectName;
    private int projectType;
    private int callServe;
    private int allowDiscount;
    private int isNormalGoods;
    private int needRoom;
    private int serviceType;
    private int serviceTime;
    private long serviceBegin;
    /**
     * quantity, beforeQuantity and afterQuantity are strings, so decimal quantities keep their
     * exact text.
     */
    private String quantity;
    private String beforeQuantity;
    private String afterQuantity;
    private long roomId;
    private String roomNumber;
    private String roomName;
    private long sellEmployeeId;
    private long operator;
    private int operateType;
    /**
     * Lombok generates isPad() and setPad() for this boolean field.
     */
    private boolean isPad;
    private boolean canCreateSourceDeviceEmployee;
    private boolean canCreateByAppointOrder;
    @Builder.Default
    private List<WorkDto> workDtoList = new ArrayList<>();
    @Builder.Default
    private List<String> employeeNumberList = new ArrayList<>();
}
