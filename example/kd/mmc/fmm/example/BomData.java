package kd.mmc.fmm.example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * The host's part: the entity types a production BOM and what it refers to are made of, in the
 * stand-in data model, records of them, and the host's call of a validator on a batch of bills.
 */
public final class BomData {
    public static final EntityType ORG = new EntityType("bos_org", "id", "number", "name");
    public static final EntityType MATERIAL =
        new EntityType("bd_material", "id", "number", "name", "configproperties", "isenablematerialversion");
    public static final EntityType MFT_INFO = new EntityType("bd_materialmftinfo", "id", "number", "masterid",
        "createorg", "enable", "status", "isjointproduct");
    public static final EntityType BOM_TYPE =
        new EntityType("mftbomtype", "id", "number", "purpose", "configtype", "isversion");
    /** Configured codes, versions, work centres, locations and feature types: a number and a name. */
    public static final EntityType BASE = new EntityType("basedata", "id", "number", "name");
    public static final EntityType WAREHOUSE =
        new EntityType("bd_warehouse", "id", "number", "name", "isopenlocation", "entryentity");
    public static final EntityType WAREHOUSE_LOCATION = new EntityType("bd_warehouse_entryentity", "location");
    public static final EntityType BOM = new EntityType("mftbom", "id", "number", "type", "materialid", "material",
        "createorg", "configuredcode", "optioncontrol", "entry", "copentry");
    public static final EntityType ENTRY = new EntityType("mftbom_entry", "seq", "entrytype", "entrymaterialid",
        "entrymaterial", "entrymaterialattr", "entryqtytype", "entryqtynumerator", "entryqty", "entryversion",
        "entryconfiguredcode", "opt", "entryisjumplevel", "featuretype", "entrywarehouse", "entrylocation",
        "entryoutwarehouse", "entryoutlocation", "qtyentry", "workstationentry", "setupentry", "configproperties");
    public static final EntityType COP_ENTRY =
        new EntityType("mftbom_copentry", "seq", "copentrymaterialid", "copentrymaterial");
    public static final EntityType QTY_ENTRY =
        new EntityType("mftbom_qtyentry", "qtyentrybatchstartqty", "qtyentrybatchendqty");
    public static final EntityType WORKSTATION_ENTRY =
        new EntityType("mftbom_workstationentry", "workcenter", "workentryqty");
    public static final EntityType SETUP_ENTRY = new EntityType("mftbom_setupentry", "position");

    private BomData() {
    }

    /** A record of the type, with the given property names and values in turn. */
    public static DynamicObject record(EntityType type, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    public static DynamicObject org(long id, String name) {
        return record(ORG, "id", id, "number", name, "name", name);
    }

    /** A material master; configproperties "" or "1" common, "2" config part, "3" feature part. */
    public static DynamicObject material(long id, String number, String configproperties) {
        return record(MATERIAL, "id", id, "number", number, "name", number, "configproperties", configproperties);
    }

    /** A material's production info in an org, enabled and audited, not a joint product. */
    public static DynamicObject mftInfo(long id, DynamicObject material, DynamicObject org) {
        return record(MFT_INFO, "id", id, "number", material.getString("number"), "masterid", material,
            "createorg", org, "enable", "1", "status", "C", "isjointproduct", false);
    }

    /** A BOM type; purpose A manufacturing, B configuration, C order. */
    public static DynamicObject bomType(String number, String purpose, String configtype, boolean isversion) {
        return record(BOM_TYPE, "number", number, "purpose", purpose,
            "configtype", configtype, "isversion", isversion);
    }

    /** A BOM of the product's material master and production info (null when not filled in). */
    public static DynamicObject bom(String number, DynamicObject type, DynamicObject material,
        DynamicObject mftInfo, DynamicObject org) {
        return record(BOM, "number", number, "type", type, "materialid", material,
            "material", mftInfo, "createorg", org);
    }

    /** A stock component row (type A) of quantity 1, added to the BOM's entry. */
    public static DynamicObject component(DynamicObject bom, DynamicObject material, DynamicObject mftInfo) {
        DynamicObject row = record(ENTRY, "seq", bom.getDynamicObjectCollection("entry").size() + 1,
            "entrytype", "A", "entrymaterialid", material, "entrymaterial", mftInfo,
            "entryqtynumerator", BigDecimal.ONE, "entryqty", BigDecimal.ONE, "opt", false);
        bom.getDynamicObjectCollection("entry").add(row);
        return row;
    }

    /** A co-product row, added to the BOM's copentry. */
    public static DynamicObject coProduct(DynamicObject bom, DynamicObject material, DynamicObject mftInfo) {
        DynamicObject row = record(COP_ENTRY, "seq", bom.getDynamicObjectCollection("copentry").size() + 1,
            "copentrymaterialid", material, "copentrymaterial", mftInfo);
        bom.getDynamicObjectCollection("copentry").add(row);
        return row;
    }

    /** As the host does: hands the validator the bills and the operation key, and calls validate(). */
    public static ExtendedDataEntity[] runValidator(AbstractValidator validator, String operateKey,
        DynamicObject... bills) {
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        validator.setDataEntities(dataEntities);
        validator.setOperateKey(operateKey);
        validator.validate();
        return dataEntities;
    }
}
