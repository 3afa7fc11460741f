/*
 * Builds file addresses from the configured storage.url base.
 */
package cn.ku52.taishan.common.service.storage;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StorageService {

    @Value("${storage.url}")
    String storageUrl;

    /**
     * The address of a stored file; a non-empty style is passed as the "style" query parameter.
     */
    public String url(String path, String style) {
        // Drops one trailing slash from the base and one leading slash from the path so exactly
        // one separates them: base "b/" and path "/p.png" give "b/p.png".
        String url = StringUtils.removeEnd(storageUrl, "/") + "/" + StringUtils.removeStart(path, "/");
        // The style is appended without URL encoding.
        return StringUtils.isEmpty(style) ? url : url + "?style=" + style;
    }
}
