/*
 * Checks the messages MFTBomSaveValidator adds on save. It covers header rules tied to the BOM
 * type's purpose and configtype, per-row component rules, production info looked up in the store
 * for the create org, and co-products that clash with the product or a stock component. Each test
 * runs its bills as one batch and compares each bill's list in order. In these tests, header
 * messages come before row messages, and row messages follow row order.
 */
package kd.mmc.fmm.opplugin.mftbom;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.mmc.fmm.example.BomData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MFTBomSaveValidatorTest {
    private final MFTBomSaveValidator validator = new MFTBomSaveValidator();
    private final DynamicObject org = org(1L, "Plant-1");

    private List<String> messages(ExtendedDataEntity bill) {
        return validator.getErrorMessages(bill);
    }

    /**
     * Type T with isversion false; the BOM number is "B-" plus the product number, and the product
     * has production info in the test org.
     */
    private DynamicObject bomOf(String purpose, String configtype, DynamicObject product) {
        return bom("B-" + product.getString("number"), bomType("T", purpose, configtype, false), product,
            mftInfo(0L, product, org), org);
    }

    @Test
    void checksProductAndComponentsAgainstBomType() {
        DynamicObject product = material(1L, "P-1", "2");
        // A manufacturing type with a config-part product and a header configured code; row 1 is
        // the product itself, and row 2 has an empty type and no material.
        DynamicObject bom = bomOf("A", "", product);
        bom.set("configuredcode", record(BASE, "id", 9L));
        component(bom, product, mftInfo(0L, product, org));
        component(bom, null, null).set("entrytype", "");

        // Row 2's empty entrytype yields both the missing-type message and the stock-row message
        // requiring a component code.
        assertEquals(asList("BOM类型为制造或配置时不能录入配置号。", "BOM类型.用途=制造，只能引入配置属性为空的产品编码。",
            "产品编码[P-1]不能和组件编码相同，请修改。", "组件第1行:BOM类型.用途=制造，只能引入配置属性为空的组件编码。",
            "组件第2行:组件类型为空，请录入组件类型。", "组件第2行，用量类型为[库存]，组件编码字段必录"),
            messages(runValidator(validator, "save", bom)[0]));
    }

    @Test
    void appliesConfigRulesOfPurposesBAndC() {
        DynamicObject componentSelect = bomOf("B", "A", material(2L, "P-2", "1"));
        DynamicObject featureSelect = bomOf("B", "B", material(3L, "P-3", "3"));
        DynamicObject feature = material(4L, "C-4", "3");
        component(featureSelect, feature, mftInfo(0L, feature, org)).set("entryconfiguredcode", record(BASE));
        DynamicObject order = bomOf("C", "", material(5L, "P-5", "1"));
        order.set("configuredcode", record(BASE));
        component(order, feature, mftInfo(0L, feature, org));
        DynamicObject orderOfConfigPart = bomOf("C", "", material(6L, "P-6", "2"));
        // This row's material is a config part but its production info is the feature material
        // C-4's, and no message is expected for the bill.
        component(orderOfConfigPart, material(7L, "C-7", "2"), mftInfo(0L, feature, org));

        ExtendedDataEntity[] bills =
            runValidator(validator, "save", componentSelect, featureSelect, order, orderOfConfigPart);

        assertEquals(asList("BOM类型.用途=配置，配置方式=组件选配，只能引入配置属性为配置件或特征件的产品编码。"), messages(bills[0]));
        assertEquals(asList("BOM类型.用途=配置，配置方式=特征选配，只能引入配置属性为配置件的产品编码。",
            "主产品为特征件时组件不能选择特征件，组件第1行为特征件。",
            "组件第1行:BOM类型.用途=配置，配置方式=特征选配，只能引入配置属性为配置件或为空的组件编码。",
            "组件第1行：BOM类型为制造或配置时不能录入配置号。"), messages(bills[1]));
        // The order bill's header configured code draws no message; only the common product and
        // the feature row are rejected.
        assertEquals(asList("BOM类型.用途=订单，只能引入配置属性为配置件的产品编码。",
            "组件第1行:BOM类型.用途=订单，组件分录只能录入配置属性为配置件或空的物料。"), messages(bills[2]));
        assertEquals(emptyList(), messages(bills[3]));
    }

    @Test
    void featureProductRowsMustBeOptionalAndFeatureRowsNeedAFeatureType() {
        DynamicObject bom = bomOf("B", "A", material(8L, "P-8", "3"));
        bom.set("optioncontrol", "A");
        DynamicObject feature = material(9L, "C-9", "3");
        component(bom, feature, mftInfo(0L, feature, org)).set("opt", true);
        DynamicObject common = material(10L, "C-10", "1");
        component(bom, common, mftInfo(0L, common, org));
        // Row 3 is an option row ("B") with no material and no featuretype; it gets only the
        // feature-type message, not the optional-row message that row 2 gets.
        component(bom, null, null).set("entrytype", "B");

        assertEquals(asList("主产品为特征件时组件不能选择特征件，组件第1行为特征件。", "组件第1行物料C-9：物料属性为特征件，只能为不可选。",
            "组件第2行物料C-10：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。", "组件第3行，用量类型为[选项类]，特征类字段必录"),
            messages(runValidator(validator, "save", bom)[0]));
    }

    @Test
    void needsEnabledAuditedProductionInfoInTheCreateOrg() {
        DynamicObject plant = org(71L, "Plant-71");
        DynamicObject product = material(7100L, "P-7100", "1");
        DynamicObject lacking = material(7101L, "C-7101", "");
        DynamicObject otherOrg = material(7102L, "C-7102", "");
        DynamicObject unaudited = material(7103L, "C-7103", "");
        DynamicObject disabled = material(7104L, "C-7104", "");
        DynamicObject present = material(7105L, "C-7105", "");
        DynamicObject unauditedInfo = mftInfo(7203L, unaudited, plant);
        unauditedInfo.set("status", "A");
        DynamicObject disabledInfo = mftInfo(7204L, disabled, plant);
        disabledInfo.set("enable", "0");
        // The product and C-7105 have enabled, audited info in Plant-71. C-7102's info is in org
        // 72, C-7103's has status A, C-7104's has enable "0", and C-7101 has none.
        BusinessDataServiceHelper.store(mftInfo(7200L, product, plant), mftInfo(7202L, otherOrg, org(72L, "")),
            unauditedInfo, disabledInfo, mftInfo(7205L, present, plant));
        // Product and component production info are left null, so only the stored records can
        // supply them for the material and create org.
        DynamicObject bom = bom("B-71", bomType("T", "A", "", false), product, null, plant);
        for (DynamicObject component : asList(lacking, otherOrg, unaudited, disabled, present)) {
            component(bom, component, null);
        }
        DynamicObject orderWithoutInfo = bom("B-72", bomType("T", "C", "", false), material(7106L, "P-7106", "2"),
            null, plant);
        // Without a create org, the messages leave out the org name.
        DynamicObject withoutOrg = bom("B-73", bomType("T", "A", "", false), material(7107L, "P-7107", "1"),
            null, null);
        component(withoutOrg, lacking, null);
        // A BOM with no product material at all is expected to draw no message.
        DynamicObject withoutProduct = bom("B-74", bomType("T", "A", "", false), null, null, plant);

        ExtendedDataEntity[] bills =
            runValidator(validator, "save", bom, orderWithoutInfo, withoutOrg, withoutProduct);

        assertEquals(asList("组件第1行物料C-7101：物料在BOM创建组织Plant-71下不存在可用且已审核的物料生产信息。",
            "组件第2行物料C-7102：物料在BOM创建组织Plant-71下不存在可用且已审核的物料生产信息。",
            "组件第3行物料C-7103：物料在BOM创建组织Plant-71下不存在可用且已审核的物料生产信息。",
            "组件第4行物料C-7104：物料在BOM创建组织Plant-71下不存在可用且已审核的物料生产信息。"), messages(bills[0]));
        assertEquals(asList("物料P-7106：在BOM创建组织Plant-71下不存在可用且已审核的物料生产信息。"), messages(bills[1]));
        assertEquals(asList("物料P-7107：在BOM创建组织下不存在可用且已审核的物料生产信息。",
            "组件第1行物料C-7101：物料在BOM创建组织下不存在可用且已审核的物料生产信息。"), messages(bills[2]));
        assertEquals(emptyList(), messages(bills[3]));
    }

    @Test
    void coProductsMayEqualNeitherProductNorStockComponent() {
        DynamicObject product = material(11L, "P-11", "1");
        DynamicObject bom = bomOf("A", "", product);
        DynamicObject part = material(12L, "C-12", "1");
        component(bom, part, mftInfo(0L, part, org));
        DynamicObject featureRowMaterial = material(13L, "C-13", "1");
        // The feature row ("B") uses material C-13 with C-12's production info.
        DynamicObject featureRow = component(bom, featureRowMaterial, mftInfo(0L, part, org));
        featureRow.set("entrytype", "B");
        featureRow.set("featuretype", record(BASE));
        coProduct(bom, product, null);
        coProduct(bom, part, null);
        coProduct(bom, featureRowMaterial, null);

        // Clashes with the product and with the stock row C-12 are reported; co-product C-13, used
        // only in a feature row, is not.
        assertEquals(asList("产品编码[P-11]不能和联副产品编码相同，请修改。", "组件编码[C-12]不能和联副产品编码相同，请修改。"),
            messages(runValidator(validator, "save", bom)[0]));
    }
}
