/*
 * Data record for a sale entry: text consume id, project and seller ids, quantity, star level,
 * clock and service type codes, a status and five time fields, serialized with snake_case JSON
 * keys.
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

/**
 * Equality covers every field, id and timestamps included, so copies differing only in updatedAt
 * are unequal.
 */
@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class SellConsume {

    public static final int STATUS_DEFAULT = 10;
    public static final int STATUS_NO = 20;
    public static final int STATUS_YES = 30;


    private long id;
    private long userId;
    private String consumeId;
    private long projectId;
    private String quantity;
    private long starLevel;
    private int clockType;
    private int serviceType;
    private long sellEmployeeId;
    private int status;
    private long consumeCreatedAt;
    private long finishAt;
    private long clearTime;
    private long createdAt;
    private long updatedAt;

}
