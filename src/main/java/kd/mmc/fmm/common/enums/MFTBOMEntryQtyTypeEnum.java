package kd.mmc.fmm.common.enums;

/** A component row's quantity type, as it holds it in entryqtytype. */
public enum MFTBOMEntryQtyTypeEnum {
    /** 阶梯 */
    STEP("step");

    private final String value;

    MFTBOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
