/*
 * Compile-time string constants holding root-relative image paths with no host part.
 */
package cn.ku52.taishan.common.constant;

/**
 * Addresses of the fixed pictures.
 */
public class Asset {

    public static final String NO_PIC = "/asset/no-pic.png";

    public static final String EMPLOYEE_MAN_PHOTO_FOR_CUSTOM = "/asset/employee-man.png";

    public static final String EMPLOYEE_WOMAN_PHOTO_FOR_CUSTOM = "/asset/employee-woman.png";
}
