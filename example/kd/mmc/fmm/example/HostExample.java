package kd.mmc.fmm.example;

import static kd.mmc.fmm.example.BomData.*;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.opplugin.basedata.validator.BOMConfigCodeValidator;
import kd.mmc.fmm.opplugin.mftbom.MFTBOMSubmitValidator;
import kd.mmc.fmm.opplugin.mftbom.MFTBomSaveValidator;

/**
 * Plays the host: fills the stand-in store, builds two BOMs, runs the validators on save and on
 * submit as the host would, and prints the messages each one added to each bill.
 */
public class HostExample {
    public static void main(String[] args) {
        DynamicObject org = org(1L, "Plant-1");
        DynamicObject otherOrg = org(2L, "Plant-2");
        DynamicObject product = material(100L, "M-100", "1");
        DynamicObject common = material(110L, "M-110", "1");
        DynamicObject purchased = material(120L, "M-120", "");
        DynamicObject configPart = material(200L, "M-200", "2");
        DynamicObject otherOrgPart = material(300L, "M-300", "");
        DynamicObject coProduct = material(400L, "M-400", "");
        DynamicObject productInfo = mftInfo(1100L, product, org);
        DynamicObject commonInfo = mftInfo(1110L, common, org);
        DynamicObject purchasedInfo = mftInfo(1120L, purchased, org);
        DynamicObject configPartInfo = mftInfo(1200L, configPart, org);
        DynamicObject otherOrgInfo = mftInfo(1300L, otherOrgPart, otherOrg);
        DynamicObject coProductInfo = mftInfo(1400L, coProduct, org);
        coProductInfo.set("isjointproduct", true);
        DynamicObject location = record(BASE, "id", 10L, "number", "L-1", "name", "Shelf-1");
        DynamicObject warehouse = record(WAREHOUSE, "id", 20L, "number", "WH-1", "name", "Stores",
            "isopenlocation", true);
        warehouse.getDynamicObjectCollection("entryentity").add(record(WAREHOUSE_LOCATION, "location", location));
        BusinessDataServiceHelper.store(productInfo, commonInfo, purchasedInfo, configPartInfo, otherOrgInfo,
            coProductInfo, warehouse);

        // A manufacturing BOM with versions that passes every check.
        DynamicObject good = bom("BOM-001", bomType("MFG", "A", "", true), product, productInfo, org);
        DynamicObject row = component(good, common, commonInfo);
        row.set("entryqtynumerator", new BigDecimal("2"));
        row.set("entryqty", new BigDecimal("2"));
        row.set("entryversion", record(BASE, "id", 30L, "number", "V1"));
        row.set("entrywarehouse", warehouse);
        row.set("entrylocation", location);
        row.getDynamicObjectCollection("workstationentry").add(record(WORKSTATION_ENTRY,
            "workcenter", record(BASE, "id", 40L, "number", "WC-1"), "workentryqty", new BigDecimal("2")));
        component(good, purchased, purchasedInfo).set("entrymaterialattr", MaterialAttrEnum.PURCHASEDPART.getValue());
        coProduct(good, coProduct, coProductInfo);

        // An order BOM: a common product, no production info filled in for the product nor for a
        // component made only in another org, a config part with no configured code and a zero
        // numerator, and a co-product that is not a joint product.
        DynamicObject faulty = bom("BOM-002", bomType("ORDER", "C", "", false), product, null, org);
        faulty.set("configuredcode", record(BASE, "id", 50L, "number", "CFG-1"));
        component(faulty, configPart, configPartInfo).set("entryqtynumerator", BigDecimal.ZERO);
        component(faulty, otherOrgPart, null);
        coProduct(faulty, common, commonInfo);

        run(new MFTBomSaveValidator(), "save", good, faulty);
        run(new BOMConfigCodeValidator(), "save", good, faulty);
        run(new MFTBOMSubmitValidator(), "save", good, faulty);
        run(new MFTBOMSubmitValidator(), "submit", good, faulty);
    }

    private static void run(AbstractValidator validator, String operateKey, DynamicObject... bills) {
        for (ExtendedDataEntity bill : runValidator(validator, operateKey, bills)) {
            String name = bill.getDataEntity().getString("number") + " " + validator.getClass().getSimpleName()
                + " (" + operateKey + ")";
            if (validator.getErrorMessages(bill).isEmpty()) {
                System.out.println(name + ": passed");
            }
            for (String message : validator.getErrorMessages(bill)) {
                System.out.println(name + ": " + message);
            }
        }
    }
}
