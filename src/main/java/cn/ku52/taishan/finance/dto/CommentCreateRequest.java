/*
 * Form parameters for commenting on an order. With no naming strategy set, they bind by the
 * underscore field names order_id and comment_data.
 */
package cn.ku52.taishan.finance.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CommentCreateRequest {
    private String order_id;
    /**
     * 评论数据, JSON 数组: [{"employee_id": "1", "score": "5"}]
     */
    private String comment_data;
}
