package kd.mmc.fmm.common.enums;

/** A material's attribute, as a component row holds it in entrymaterialattr. */
public enum MaterialAttrEnum {
    /** 外购 */
    PURCHASEDPART("purchased"),
    /** 虚拟 */
    PHANTOMPART("phantom");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
