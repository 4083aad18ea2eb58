/*
 * Checks the messages BOMConfigCodeValidator adds to each bill on save and the configproperties
 * value it copies onto component rows. Each test builds BOMs from the BomData records, runs them
 * through runValidator as one batch, and compares each bill's message list in order. A row whose
 * configproperties is still null after the run is one the validator did not fill.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static kd.mmc.fmm.example.BomData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;

class BOMConfigCodeValidatorTest {
    private final BOMConfigCodeValidator validator = new BOMConfigCodeValidator();
    private final DynamicObject org = org(1L, "Plant-1");

    /**
     * The product is a config part ("2") with no production info; withConfiguredCode puts either
     * an empty BASE record or null in the header configuredcode.
     */
    private DynamicObject bomOf(String purpose, boolean withConfiguredCode) {
        DynamicObject bom = bom("B-1", bomType("ORDER", purpose, "", false), material(1L, "P-1", "2"), null, org);
        bom.set("configuredcode", withConfiguredCode ? record(BASE) : null);
        return bom;
    }

    /**
     * Every row's material has id 2 and no production info; only the number and configproperties
     * differ, and the number is what the messages show.
     */
    private DynamicObject row(DynamicObject bom, String number, String configproperties) {
        return component(bom, material(2L, number, configproperties), null);
    }

    @Test
    void orderBomConfigPartsNeedConfiguredCodesAndRowsGetConfigProperties() {
        DynamicObject bom = bomOf("C", true);
        DynamicObject uncoded = row(bom, "C-1", "2");
        DynamicObject coded = row(bom, "C-2", "1");
        coded.set("entryconfiguredcode", record(BASE));
        DynamicObject configPart = row(bom, "C-3", "2");
        configPart.set("entryconfiguredcode", record(BASE));

        // Row 1 is a config part without the code it needs, and row 2 is a common part that
        // carries one; row 3, a config part with a code, draws no message.
        assertEquals(asList("组件分录第1行,组件编码[C-1]对应物料为配置件，请填写“配置号”。", "组件分录第2行,组件编码[C-2]对应物料为通用件，不能填写“配置号”。"),
            validator.getErrorMessages(runValidator(validator, "save", bom)[0]));
        // Each row's configproperties ends up equal to its material's value, whether or not the
        // row drew a message.
        assertEquals(asList("2", "1", "2"), asList(uncoded.get("configproperties"), coded.get("configproperties"),
            configPart.get("configproperties")));
    }

    @Test
    void typeHeaderCodeAndEmptyComponentStopTheChecks() {
        DynamicObject untyped = bomOf("C", true);
        untyped.set("type", null);
        DynamicObject uncodedOrder = bomOf("C", false);
        DynamicObject uncheckedRow = row(uncodedOrder, "C-1", "2");
        DynamicObject emptyComponent = bomOf("A", false);
        DynamicObject checkedRow = row(emptyComponent, "C-1", "1");
        row(emptyComponent, "C-2", "1").set("entrymaterialid", null);
        DynamicObject afterEmpty = row(emptyComponent, "C-3", "2");
        DynamicObject configuration = bomOf("B", true);
        DynamicObject configurationRow = row(configuration, "C-1", "2");

        // The four bills run in one batch and each list is read on its own: a missing type gives a
        // single message, and the order BOM with no header code gets only its header message.
        ExtendedDataEntity[] bills = runValidator(validator, "save", untyped, uncodedOrder, emptyComponent, configuration);

        assertEquals(asList("请填写BOM类型。"), validator.getErrorMessages(bills[0]));
        assertEquals(asList("BOM类型[ORDER]用途为“订单”，请填写“配置号”。"), validator.getErrorMessages(bills[1]));
        assertEquals(asList("组件分录第2行,组件编码为空，请填写组件编码。"), validator.getErrorMessages(bills[2]));
        assertEquals(emptyList(), validator.getErrorMessages(bills[3]));
        // Row 1 of the purpose-A bill comes before the row whose entrymaterialid is null and gets
        // "1"; the row after that one, the row of the uncoded order BOM and the row of the
        // purpose-B bill all stay null.
        assertEquals("1", checkedRow.get("configproperties"));
        assertNull(uncheckedRow.get("configproperties"));
        assertNull(afterEmpty.get("configproperties"));
        assertNull(configurationRow.get("configproperties"));
    }

    @Test
    void productionInfoOfARowIsResolvedToItsMaster() {
        DynamicObject bom = bomOf("C", true);
        // This entry type has no entrymaterialid, so the material can only be reached through the
        // production info; the message naming C-3 and the copied "2" show that it is resolved
        // through masterid.
        DynamicObject row = record(new EntityType("mftbom_entry", "entrymaterial", "entryconfiguredcode"),
            "entrymaterial", mftInfo(0L, material(3L, "C-3", "2"), org));
        bom.getDynamicObjectCollection("entry").add(row);

        assertEquals(asList("组件分录第1行,组件编码[C-3]对应物料为配置件，请填写“配置号”。"),
            validator.getErrorMessages(runValidator(validator, "save", bom)[0]));
        assertEquals("2", row.get("configproperties"));
    }
}
