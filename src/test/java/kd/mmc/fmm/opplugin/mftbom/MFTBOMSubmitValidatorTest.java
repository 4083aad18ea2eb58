/*
 * Checks the messages MFTBOMSubmitValidator adds to a single BOM, row by row, and the
 * entryisjumplevel values it writes back to rows. Each messages call builds a new validator and
 * runs it on one bill with the given operation key. The same component messages are expected for
 * submit and for save, and none for audit. Warehouse references are bare id records, so names, the
 * location switch and the location list have to come from the stored warehouse.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.mmc.fmm.example.BomData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;

class MFTBOMSubmitValidatorTest {
    private final DynamicObject org = org(1L, "Plant-1");

    private List<String> messages(String operateKey, DynamicObject bom) {
        MFTBOMSubmitValidator validator = new MFTBOMSubmitValidator();
        return validator.getErrorMessages(runValidator(validator, operateKey, bom)[0]);
    }

    /**
     * The type's configtype is always "A", and the product has production info in the test org, so
     * the header's product-info check passes unless a test builds its BOM another way.
     */
    private DynamicObject bomOf(String purpose, boolean isversion, String productConfig) {
        DynamicObject product = material(1L, "P-1", productConfig);
        return bom("B-1", bomType("T", purpose, "A", isversion), product, mftInfo(0L, product, org), org);
    }

    /** A component row of the material, with a version and the given quantity numerator. */
    private DynamicObject row(DynamicObject bom, DynamicObject material, String numerator) {
        // Each row gets production info in the test org and a non-null entryversion, so version
        // checks raise nothing unless a test clears the version.
        DynamicObject row = component(bom, material, mftInfo(0L, material, org));
        row.set("entryqtynumerator", new BigDecimal(numerator));
        row.set("entryversion", record(BASE));
        return row;
    }

    private DynamicObject qtyRange(String start, String end) {
        return record(QTY_ENTRY, "qtyentrybatchstartqty", new BigDecimal(start), "qtyentrybatchendqty",
            new BigDecimal(end));
    }

    @Test
    void checksComponentsOnSubmitAndSave() {
        DynamicObject bom = bomOf("A", true, "1");
        // Row 1 has neither production info nor a version, yet only the production-info message is
        // expected for it.
        component(bom, material(2L, "C-2", "1"), null);
        row(bom, material(3L, "C-3", "2"), "1");
        row(bom, material(4L, "C-4", "1"), "0");
        DynamicObject stepped = row(bom, material(5L, "C-5", "1"), "1");
        // Ranges 0-10, 10-20 and 15-30: the last two share 15 to 20, and one overlap message is
        // expected even though entryqtytype is not set to step.
        stepped.getDynamicObjectCollection("qtyentry").addAll(asList(qtyRange("0", "10"), qtyRange("10", "20"),
            qtyRange("15", "30")));
        DynamicObject workCentred = row(bom, material(6L, "C-6", "1"), "1");
        // Work-centre quantities 4 + 5 + 3 = 12 exceed the row quantity of 10, which gives the
        // message naming WC-6.
        workCentred.set("entryqty", new BigDecimal("10"));
        DynamicObject centre = record(BASE, "id", 60L, "number", "WC-6");
        for (String qty : asList("4", "5", "3")) {
            workCentred.getDynamicObjectCollection("workstationentry").add(record(WORKSTATION_ENTRY, "workcenter",
                centre, "workentryqty", new BigDecimal(qty)));
        }
        // Rows 6 and 7 both lack a version: the type's isversion gives row 6 its message, while
        // row 7, whose material sets isenablematerialversion, gets a different message instead of
        // the type's.
        row(bom, material(7L, "C-7", "1"), "1").set("entryversion", null);
        DynamicObject versioned = material(8L, "C-8", "1");
        versioned.set("isenablematerialversion", true);
        row(bom, versioned, "1").set("entryversion", null);

        List<String> expected = asList("组件分录第1行，组件编码对应生产信息为空,请先填写生产信息", "组件分录第2行，制造BOM时，组件编码不能为配置件或特征件。",
            "组件分录第3行，用量分子必须大于0", "组件分录第4行，对应阶梯用量出现重叠，请重新配置。", "组件分录第5行，工作中心[WC-6]数量总和大于组件数量，请重新配置。",
            "BOM类型开启版本管理，组件分录第6行\"版本号\"必录。", "组件分录第7行,请填写\"版本号\"。");
        assertEquals(expected, messages("submit", bom));
        assertEquals(expected, messages("save", bom));
        // Under the audit key the same bill yields an empty list.
        assertEquals(emptyList(), messages("audit", bom));
    }

    @Test
    void featurePartsAreNotOptionalAndFeatureProductsWantOptionalRows() {
        // A feature-part product ("3") with optioncontrol "A": row 1 is an optional feature part
        // and row 2 a non-optional common part, while row 3, an optional common part, draws
        // nothing.
        DynamicObject bom = bomOf("B", false, "3");
        bom.set("optioncontrol", "A");
        row(bom, material(2L, "C-2", "3"), "1").set("opt", true);
        row(bom, material(3L, "C-3", "1"), "1");
        row(bom, material(4L, "C-4", "1"), "1").set("opt", true);

        assertEquals(asList("组件第1行物料C-2：物料属性为特征件，只能为不可选。", "组件第2行物料C-3：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。"),
            messages("submit", bom));
    }

    @Test
    void needsProductInfoAndResolvesComponentInfoToItsMaster() {
        // This entry type has no entrymaterialid and no entryversion, so the component can only be
        // reached through its production info, whose master C-3 is a feature part.
        EntityType entryWithoutMaster = new EntityType("mftbom_entry", "seq", "entrytype", "entrymaterial",
            "entryqtynumerator");
        DynamicObject order = bom("B-2", bomType("T", "C", "", false), material(1L, "P-1", "2"), null, org);
        DynamicObject manufacturing = bomOf("A", false, "1");
        manufacturing.getDynamicObjectCollection("entry").add(record(entryWithoutMaster, "seq", 1, "entrytype", "A",
            "entrymaterial", mftInfo(0L, material(3L, "C-3", "3"), org), "entryqtynumerator", BigDecimal.ONE));

        // The order BOM with no product production info gets the single submit-failed message and
        // nothing else.
        assertEquals(asList("提交失败：BOM[B-2]产品编码对应生产信息为空，请先填写生产信息"), messages("submit", order));
        assertEquals(asList("组件分录第1行，制造BOM时，组件编码不能为配置件或特征件。"), messages("submit", manufacturing));
    }

    @Test
    void materialAttributeSetsJumpLevelAndLimitsPhantomParts() {
        DynamicObject bom = bomOf("A", false, "1");
        DynamicObject purchased = row(bom, material(2L, "C-2", "1"), "1");
        purchased.set("entrymaterialattr", MaterialAttrEnum.PURCHASEDPART.getValue());
        purchased.set("entryisjumplevel", true);
        DynamicObject phantom = row(bom, material(3L, "C-3", "1"), "1");
        phantom.set("entrymaterialattr", MaterialAttrEnum.PHANTOMPART.getValue());
        // Rows 3 and 4 have a zero numerator, yet neither gets the numerator message; row 3 is
        // rejected for its step quantity type and row 4 for its setup position.
        DynamicObject steppedPhantom = row(bom, material(4L, "C-4", "1"), "0");
        steppedPhantom.set("entrymaterialattr", MaterialAttrEnum.PHANTOMPART.getValue());
        steppedPhantom.set("entryqtytype", MFTBOMEntryQtyTypeEnum.STEP.getValue());
        DynamicObject placedPhantom = row(bom, material(5L, "C-5", "1"), "0");
        placedPhantom.set("entrymaterialattr", MaterialAttrEnum.PHANTOMPART.getValue());
        placedPhantom.getDynamicObjectCollection("setupentry").add(record(SETUP_ENTRY));

        assertEquals(asList("组件分录第3行，[物料属性]为[虚拟]，[用量类型]不能为[阶梯]。", "组件分录第4行，[物料属性]为[虚拟]，不能设置安装位置。"),
            messages("submit", bom));
        // Validation rewrites the flag: the purchased row's true becomes false, and the phantom
        // row's unset flag becomes true.
        assertEquals(false, purchased.get("entryisjumplevel"));
        assertEquals(true, phantom.get("entryisjumplevel"));
    }

    @Test
    void warehouseLocationsMustBelongToTheStoredWarehouse() {
        DynamicObject shelf = record(BASE, "id", 8100L, "name", "Shelf-1");
        DynamicObject foreignShelf = record(BASE, "id", 8101L, "name", "Shelf-2");
        DynamicObject located = record(WAREHOUSE, "id", 8200L, "name", "WH-L", "isopenlocation", true);
        located.getDynamicObjectCollection("entryentity").add(record(WAREHOUSE_LOCATION, "location", shelf));
        BusinessDataServiceHelper.store(located, record(WAREHOUSE, "id", 8201L, "name", "WH-N"));
        // The rows refer to the warehouses only through these id records, so the WH-L name and the
        // location lists in the messages come from the stored records.
        DynamicObject locatedRef = record(BASE, "id", 8200L);
        DynamicObject plainRef = record(BASE, "id", 8201L);
        DynamicObject bom = bomOf("A", false, "1");
        // Each array sets one row's fields as name-value pairs. Rows 1-3 test the issue warehouse
        // and rows 4-6 the transfer-out warehouse: a location the warehouse lacks, a warehouse
        // without open locations, and a location with no warehouse. Rows 7 and 8 leave one side's
        // location empty and raise nothing.
        Object[][] rows = {{"entrywarehouse", locatedRef, "entrylocation", foreignShelf},
            {"entrywarehouse", plainRef, "entrylocation", shelf}, {"entrylocation", shelf},
            {"entryoutwarehouse", locatedRef, "entryoutlocation", foreignShelf},
            {"entryoutwarehouse", plainRef, "entryoutlocation", shelf}, {"entryoutlocation", shelf},
            {"entrywarehouse", locatedRef, "entrylocation", shelf, "entryoutwarehouse", locatedRef},
            {"entrywarehouse", locatedRef, "entryoutwarehouse", plainRef}};
        for (Object[] values : rows) {
            // All rows use the same material, and the expected list holds no message for the
            // repeats.
            DynamicObject row = row(bom, material(2L, "C-2", "1"), "1");
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }

        assertEquals(asList("组件分录第1行,默认发料仓库[WH-L],不存在仓位[Shelf-2]", "组件分录第2行,默认发料仓库未启用仓位,不能填写仓位。",
            "组件分录第3行,未填写默认发料仓库,不能填写仓位。", "组件分录第4行,调出仓库[WH-L],不存在仓位[Shelf-2]。",
            "组件分录第5行,调出仓库未启用仓位,不能填写仓位。", "组件分录第6行,未填写调出仓库,不能填写仓位。"), messages("submit", bom));
    }

    @Test
    void coProductsNeedJointProductInfo() {
        DynamicObject bom = bomOf("A", false, "1");
        DynamicObject joint = mftInfo(0L, material(2L, "J-2", ""), org);
        joint.set("isjointproduct", true);
        coProduct(bom, null, joint);
        coProduct(bom, null, mftInfo(0L, material(3L, "J-3", ""), org));
        // Only the second co-product fails, because its production info is not a joint product;
        // the joint one passes, and the one with no production info at all raises nothing.
        coProduct(bom, null, null);

        assertEquals(asList("联副产品第2行，产品编码对应生产信息未开启联副产品。"), messages("submit", bom));
    }
}
