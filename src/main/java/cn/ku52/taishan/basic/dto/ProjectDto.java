/*
 * Project record returned by the project lookups and nested in HandProjectDto. Flags such as
 * isPend, isPrice and allowDiscount are ints, not booleans, and bind from snake_case keys like
 * is_pend.
 */
package cn.ku52.taishan.basic.dto;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ProjectDto {
    private long id;
    private String name;
    private String number;
    private int type;
    private String typeString;
    private int status;
    private int isNormalGoods;
    private int needRoom;
    private int serviceTime;
    private int addServiceTime;
    private int allowDiscount;
    private int callServe;
    private int totalPerson;
    private int clock;
    /**
     * Kept as text, like HandProjectDto.quantity, so the service's decimal form is preserved.
     */
    private String defaultQuantity;
    private String unitString;
    private String bedTypeString;
    private int isPend;
    private int isPrice;
    private int isPadAdd;
    private int small;
    private int isCalcFree;
    private int forceEnd;
    private int overtimeAddMinute;
    private String cover;
    private String coverUrl;
}
