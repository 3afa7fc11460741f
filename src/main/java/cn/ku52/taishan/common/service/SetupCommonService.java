/*
 * Exposes one boolean switch read from setup.service-can-use, false when the property is absent
 * and fixed once the bean is created.
 */
package cn.ku52.taishan.common.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SetupCommonService {

    @Value("${setup.service-can-use:false}")
    boolean serviceCanUse;

    /**
     * Whether the service is set up for use; the scheduled tasks run only then.
     */
    public boolean serviceCanUse() {
        return serviceCanUse;
    }
}
