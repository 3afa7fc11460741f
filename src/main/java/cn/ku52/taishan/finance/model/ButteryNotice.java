/*
 * Holds one notice record tied to a user, a room and a buttery, with noticeType meant to hold one
 * of the NOTICE_TYPE constants. Jackson reads and writes the fields in snake_case, so userId
 * appears as user_id. Lombok supplies the accessors, equals, hashCode, toString and a builder.
 */
package cn.ku52.taishan.finance.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ButteryNotice {
    // 通知类型 应到 -10， 酒水商品-20,商品类型-30，语音对讲-40
    public static final int NOTICE_TYPE_SERVE = 10;
    /**
     * The codes step by ten rather than one, and setNoticeType accepts any int, so nothing here
     * rejects a value outside these four.
     */
    public static final int NOTICE_TYPE_GOODS = 20;
    public static final int NOTICE_TYPE_GOODS_TYPE = 30;
    public static final int NOTICE_TYPE_VOICE = 40;

    @Getter
    @Setter
    private long id;

    @Getter
    @Setter
    private long userId;

    @Getter
    @Setter
    private long roomId;

    @Getter
    @Setter
    private int noticeType; // 通知类型

    @Getter
    @Setter
    private long typeValue;

    @Getter
    @Setter
    private long butteryId;

    @Getter
    @Setter
    private long createdAt;

    @Getter
    @Setter
    private long updatedAt;

    /**
     * The builder passes every field through this constructor, so any field left unset on the
     * builder arrives as 0, since all parameters are primitives.
     */
    @Builder
    public ButteryNotice(final long id, final long userId, final long roomId, final int noticeType, final long typeValue, final long butteryId, final long createdAt, final long updatedAt) {
        this.id = id;
        this.userId = userId;
        this.roomId = roomId;
        this.noticeType = noticeType;
        this.typeValue = typeValue;
        this.butteryId = butteryId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public ButteryNotice() {
    }
}
