/*
 * Checks BOM documents before save and records each rule a BOM breaks as an error message on its
 * entity, then goes on checking. validate first calls getMaterialMftInfo. That method uses
 * getMaterialIdSet to collect, per creating organization, the material ids that need production
 * info, then loads the matching production-info records into one map keyed by organization and
 * material. Each BOM is then checked on its header, on its component rows (partly through
 * fieldMustInputVal) and on its co-product rows (through copEntryValidate). The component material
 * ids gathered in the row loop are handed on to the co-product check. The lookup map is built once
 * per validate call and only read afterwards.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Rules branch on the BOM type's purpose code (A, B or C, which the messages call manufacturing,
 * configuration and order) and on the material's configuration property code. Going by the
 * messages, 2 is a configured part and 3 a feature part, while empty and 1 both pass where a
 * message asks for an empty property.
 */
public class MFTBomSaveValidator extends AbstractValidator {

    /**
     * Builds the production-info map before the loop, so one query per organization serves every
     * BOM instead of one lookup per row. A BOM is skipped without any message when it has no data
     * entity, no material or no type. Every other failed rule calls addErrorMessage and checking
     * continues, so one BOM can collect many messages.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] objs = getDataEntities();
        if (objs == null || objs.length <= 0) {
            return;
        }

        // 物料在该组织下的生产信息,组织,物料
        Map<String, DynamicObject> materialMftMap = getMaterialMftInfo();
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            if (bom == null) {
                continue;
            }
            DynamicObject materialid = bom.getDynamicObject("materialid");
            if (materialid == null) {
                continue;
            }
            long matId = materialid.getLong("id");
            String matNum = materialid.getString("number");
            String configproperties = MMCUtils.getDynamicObjectStringData(materialid, "configproperties");
            DynamicObject type = bom.getDynamicObject("type");
            if (type == null) {
                continue;
            }
            String purpose = type.getString("purpose");
            String configtype = type.getString("configtype");
            DynamicObject materialInfo = bom.getDynamicObject("material");
            // 根据组织+物料主键标识，判断数据库中是否存在有效的物料生产信息
            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            // A missing creating organization maps to 0, the same fallback getMaterialIdSet uses,
            // so the lookup key here agrees with the key the map was built with.
            Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
            // 主产品
            boolean hasMftInfo = true;
            // hasMftInfo stays true unless the purpose is A or C and the BOM has no material record.
            // Only those BOMs can ever report missing production info.
            if (("A".equals(purpose) || "C".equals(purpose)) && materialInfo == null) {
                // Key built from the organization id and the material's primary key; for example,
                // organization 100 and material 200 give "100_200". The lookup only hits when the
                // map holds a record for that exact pair.
                String keyString = getMaterialOrgKey(orgId, materialid.getPkValue());
                DynamicObject mft = materialMftMap.get(keyString);
                hasMftInfo = mft != null;
            }
            DynamicObject createorg = bom.getDynamicObject("createorg");
            // 配置号
            DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
            // Purposes A and B reject a configured code on the header; purpose C accepts one.
            if (("A".equals(purpose) || "B".equals(purpose)) && configuredcode != null) {
                // BOM类型为制造或配置时不能录入配置号。
                String s = ResManager.loadKDString("BOM类型为制造或配置时不能录入配置号。", "MFTBomSaveValidator_9",
                    "mmc-fmm-opplugin", new Object[0]);
                addErrorMessage(obj, s);
            }
            // 主产品的操作类型
            if ("A".equals(purpose)) {
                // 制造 A，
                // 1.只能引入配置属性为空的产品编码。见错误信息2
                if (!"".equals(configproperties) && !"1".equals(configproperties)) {
                    String s = ResManager.loadKDString("BOM类型.用途=制造，只能引入配置属性为空的产品编码。", "MFTBomSaveValidator_2",
                        "mmc-fmm-opplugin", new Object[0]);
                    addErrorMessage(obj, s);
                }
                // Can only be false when the BOM has no material record and the map lookup above
                // missed.
                if (!hasMftInfo) {
                    String s =
                        String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。",
                            "MFTBomSaveValidator_10", "mmc-fmm-opplugin", new Object[0]), materialid.getString("number"),
                            MMCUtils.getDynamicObjectStringData(createorg, "name"));
                    addErrorMessage(obj, s);
                }
            } else if ("B".equals(purpose)) {
                // 配置 B
                // 2.配置类型选项集
                // 选配置方式 A，
                if ("A".equals(configtype)) {
                    // 1）组件选配： 只能引入配置属性为配置件或特征件的产品编码。
                    // 2）特征选配：只能引入配置属性为配置件的产品编码。
                    if (!"2".equals(configproperties) && !"3".equals(configproperties)) {
                        String s = ResManager.loadKDString(
                            "BOM类型.用途=配置，配置方式=组件选配，只能引入配置属性为配置件或特征件的产品编码。", "MFTBomSaveValidator_3", "mmc-fmm-opplugin",
                            new Object[0]);
                        addErrorMessage(obj, s);
                    }
                } else if ("B".equals(configtype)) {
                    if (!"2".equals(configproperties)) {
                        String s = ResManager.loadKDString("BOM类型.用途=配置，配置方式=特征选配，只能引入配置属性为配置件的产品编码。",
                            "MFTBomSaveValidator_4", "mmc-fmm-opplugin",
                            new Object[0]);
                        addErrorMessage(obj, s);
                    }
                }
            } else if ("C".equals(purpose)) {
                // 订单 C，只能引入配置属性为配置件的产品编码。
                if (!"2".equals(configproperties)) {
                    String s = ResManager.loadKDString("BOM类型.用途=订单，只能引入配置属性为配置件的产品编码。", "MFTBomSaveValidator_5",
                        "mmc-fmm-opplugin", new Object[0]);
                    addErrorMessage(obj, s);
                }
                if (!hasMftInfo) {
                    String s =
                        String.format(ResManager.loadKDString("物料%1$s：在BOM创建组织%2$s下不存在可用且已审核的物料生产信息。",
                            "MFTBomSaveValidator_10", "mmc-fmm-opplugin", new Object[0]), materialid.getString("number"),
                            MMCUtils.getDynamicObjectStringData(createorg, "name"));
                    addErrorMessage(obj, s);
                }
            }

            // Becomes true only when the product's code is 3, the configuration type is A and
            // option control is A. It then requires every type A component row with a material,
            // checked below, to be marked optional.
            boolean isEntryOptTrue = false;
            // 选项控制为单选特征件时，行得必录、必选
            String optionCtl = bom.getString("optioncontrol");
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            // The product was already checked for null above, so this branch depends only on
            // whether the entity type declares the field. The configuration type is tested here
            // whatever the purpose is.
            if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                String entryConfigproperties = bom.getDynamicObject("materialid").getString("configproperties");
                if ("3".equals(entryConfigproperties)) {
                    if ("A".equals(configtype) && "A".equals(optionCtl)) {
                        isEntryOptTrue = true;
                    }
                    // Each row whose material has code 3 gets its own message, so three such rows
                    // give three messages; rows without a material are passed over.
                    for (DynamicObject entryData : entry) {
                        // 组件行的物料属性为特征件，错误提示为：主产品为特征件时组件不能选择特征件，组件第%s行为特征件。
                        DynamicObject entryMat = entryData.getDynamicObject("entrymaterialid");
                        if (entryMat != null && "3".equals(entryMat.getString("configproperties"))) {
                            addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "主产品为特征件时组件不能选择特征件，组件第%s行为特征件。", "MFTBomSaveValidator_1",
                                "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")}),
                                new Object[0]));
                        }
                    }
                }
            }

            // 为了快速筛选物料主数据，先将组件单据行的物料id设置到集合中
            Set<Long> entryMatSet = new HashSet<>(entry.size());
            // Every row runs the required-field checks whatever its type. Only type A rows with a
            // material go on to the material rules, and only those add their id to entryMatSet.
            for (DynamicObject entryData : entry) {
                // 数据性校验
                String entrytype = entryData.getString("entrytype");
                // An empty or null type also fails the type B test in fieldMustInputVal, so such a
                // row must have a component material as well and can report two messages.
                if (entrytype == null || "".equals(entrytype)) {
                    String s = ResManager.loadKDString("组件第%s行:组件类型为空，请录入组件类型。", "MFTBomSaveValidator_18",
                        "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                    addErrorMessage(obj, s);
                }
                fieldMustInputVal(obj, entryData);
                // 组件单据行的产品属性
                if (!"A".equals(entrytype)) {
                    continue;
                }
                DynamicObject entryconfiguredcode = entryData.getDynamicObject("entryconfiguredcode");
                DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                // A missing material was already reported by fieldMustInputVal, so the row is
                // simply dropped here.
                if (entrymaterialid == null) {
                    continue;
                }
                long entryMatId = entrymaterialid.getLong("id");
                // The message shows the product number, which is the same material as the clashing
                // component.
                if (matId == entryMatId) {
                    // 产品编码[%s]不能和组件编码相同，请修改。
                    String s = ResManager.loadKDString("产品编码[%s]不能和组件编码相同，请修改。", "MFTBomSaveValidator_13", "mmc-fmm-opplugin",
                        new Object[]{matNum});
                    addErrorMessage(obj, s);
                }
                entryMatSet.add(entryMatId);
                DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");
                boolean entryHasMftInfo = true;
                // A row with its own material record, or a row on a type B BOM, keeps true and is
                // never reported as missing production info.
                if (entrymaterial == null && ("A".equals(purpose) || "C".equals(purpose))) {
                    String keyString = getMaterialOrgKey(orgId, entrymaterialid.getPkValue());
                    DynamicObject mft = materialMftMap.get(keyString);
                    entryHasMftInfo = mft != null;
                }
                String entryConfigproperties = entrymaterialid.getString("configproperties");
                // Component property rules by purpose: A accepts empty or 1 and rejects a
                // configured code. B with configuration type B accepts empty, 1 or 2, while B with
                // any other configuration type checks no property; B always rejects a configured
                // code. C accepts empty, 1 or 2 and allows a configured code. Production info is
                // checked for A and C only.
                if ("A".equals(purpose)) {
                    if (!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
                        String s = ResManager.loadKDString("组件第%s行:BOM类型.用途=制造，只能引入配置属性为空的组件编码。",
                            "MFTBomSaveValidator_6", "mmc-fmm-opplugin", new Object[]{entryData.getString("seq")});
                        addErrorMessage(obj, s);
                    }
                    if (entryconfiguredcode != null) {
                        String s = ResManager.loadKDString("组件第%s行:BOM类型为制造或配置时不能录入配置号。",
                            "MFTBomSaveValidator_11", "mmc-fmm-opplugin",
                            new Object[]{entryData.getString("seq")});
                        addErrorMessage(obj, s);
                    }
                    if (!entryHasMftInfo) {
                        String s =
                            String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料在BOM创建组织%3$s下不存在可用且已审核的物料生产信息。",
                                "MFTBomSaveValidator_12", "mmc-fmm-opplugin", new Object[0]),
                                entryData.getString("seq"), entrymaterialid.getString("number"),
                                MMCUtils.getDynamicObjectStringData(createorg, "name"));
                        addErrorMessage(obj, s);
                    }
                } else if ("B".equals(purpose)) {
                    if ("B".equals(configtype)) {
                        // 只能引入配置属性为配置件或为空的组件编码
                        if (!"2".equals(entryConfigproperties) && !"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties)) {
                            String s =
                                ResManager.loadKDString("组件第%s行:BOM类型.用途=配置，配置方式=特征选配，只能引入配置属性为配置件或为空的组件编码。",
                                    "MFTBomSaveValidator_7", "mmc-fmm-opplugin",
                                    new Object[]{entryData.getString("seq")});
                            addErrorMessage(obj, s);
                        }
                    }
                    if (entryconfiguredcode != null) {
                        String s = ResManager.loadKDString("组件第%s行：BOM类型为制造或配置时不能录入配置号。",
                            "MFTBomSaveValidator_11", "mmc-fmm-opplugin",
                            new Object[]{entryData.getString("seq")});
                        addErrorMessage(obj, s);
                    }
                } else if ("C".equals(purpose)) {
                    // 不能引入配置属性为特征件组件编码
                    if (!"".equals(entryConfigproperties) && !"1".equals(entryConfigproperties) && !"2".equals(entryConfigproperties)) {
                        String s = ResManager.loadKDString("组件第%s行:BOM类型.用途=订单，组件分录只能录入配置属性为配置件或空的物料。",
                            "MFTBomSaveValidator_8", "mmc-fmm-opplugin",
                            new Object[]{entryData.getString("seq")});
                        addErrorMessage(obj, s);
                    }
                    if (!entryHasMftInfo) {
                        String s =
                            String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料在BOM创建组织%3$s下不存在可用且已审核的物料生产信息。",
                                "MFTBomSaveValidator_12", "mmc-fmm-opplugin", new Object[0]),
                                entryData.getString("seq"), entrymaterialid.getString("number"),
                                MMCUtils.getDynamicObjectStringData(createorg, "name"));
                        addErrorMessage(obj, s);
                    }
                }
                // Both option checks run for every type A row with a material, whatever the
                // purpose. A row with code 3 that is marked optional fails. When isEntryOptTrue
                // holds, any row not marked optional fails.
                boolean opt = entryData.getBoolean("opt");
                // 行得选选项校验
                // 物料是特征件不可选校验
                if ("3".equals(entryConfigproperties) && opt) {
                    addErrorMessage(obj,
                        String.format(
                            ResManager.loadKDString("组件第%1$s行物料%2$s：物料属性为特征件，只能为不可选。", "MFTBomSaveValidator_19",
                                "mmc-fmm-opplugin", new Object[0]),
                            entryData.getString("seq"), entrymaterialid.getString("number")));
                }
                // 错误信息：组件第X行物料Y：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。
                if (isEntryOptTrue && !opt) {
                    addErrorMessage(obj,
                        String.format(ResManager.loadKDString(
                            "组件第%1$s行物料%2$s：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。", "MFTBomSaveValidator_14",
                            "mmc-fmm-opplugin", new Object[0]), entryData.getString("seq"),
                            entrymaterialid.getString("number")));
                }
            }
            // 联副产品数据校验
            DynamicObjectCollection copentry = bom.getDynamicObjectCollection("copentry");
            // entryMatSet holds only the ids of type A components that had a material, so
            // co-product rows are compared against those.
            copEntryValidate(obj, materialid, copentry, entryMatSet);
        }
    }

    /**
     * 联副产品数据校验
     * 
     * @param obj
     * @param matObj
     * @param copentry
     * @param entryMatSet
     */
    private void copEntryValidate(ExtendedDataEntity obj, DynamicObject matObj, DynamicObjectCollection copentry,
        Set<Long> entryMatSet) {

        // Compares each co-product row with the product and with the component ids; a row that
        // matches both gets two messages, and rows without a material are skipped. matObj is never
        // null here, because validate skips BOMs without a material before calling this.
        if (copentry == null || copentry.isEmpty()) {
            return;
        }
        long matId = matObj.getLong("id");
        for (int i = 0; i < copentry.size(); i++) {
            DynamicObject copEntryObj = copentry.get(i);
            DynamicObject copEntryMatObj = copEntryObj.getDynamicObject("copentrymaterialid");
            if (copEntryMatObj == null) {
                continue;
            }
            long copEntryMatId = copEntryMatObj.getLong("id");
            String copEntryMatNum = copEntryMatObj.getString("number");
            // Both messages print the co-product's number, which is the same as the number of the
            // clashing material.
            if (matId == copEntryMatId) {
                // 产品编码[%s]不能和联副产品编码相同，请修改。
                String s = ResManager.loadKDString("产品编码[%s]不能和联副产品编码相同，请修改。", "MFTBomSaveValidator_20",
                    "mmc-fmm-opplugin", new Object[]{copEntryMatNum});
                addErrorMessage(obj, s);
            }
            if (entryMatSet.contains(copEntryMatId)) {
                // 组件编码[%s]不能和联副产品编码相同，请修改。
                String s = ResManager.loadKDString("组件编码[%s]不能和联副产品编码相同，请修改。", "MFTBomSaveValidator_15",
                    "mmc-fmm-opplugin", new Object[]{copEntryMatNum});
                addErrorMessage(obj, s);
            }
        }
    }

    /**
     * Type B rows need a feature type, and every other type, including an empty or null one, needs
     * a component material. Called for every row before validate filters rows on type.
     */
    private void fieldMustInputVal(ExtendedDataEntity obj, DynamicObject entryObj) {
        String entrytype = entryObj.getString("entrytype");
        String seq = entryObj.getString("seq");
        if ("B".equals(entrytype)) {
            DynamicObject featuretypeObj = entryObj.getDynamicObject("featuretype");
            if (featuretypeObj == null) {
                addErrorMessage(obj, String.format(ResManager.loadKDString("组件第%1$s行，用量类型为[选项类]，特征类字段必录",
                    "MFTBomSaveValidator_16", "mmc-fmm-opplugin", new Object[0]), seq));
            }
        } else {
            DynamicObject entryMatObj = entryObj.getDynamicObject("entrymaterialid");
            if (entryMatObj == null) {
                addErrorMessage(obj, String.format(ResManager.loadKDString("组件第%1$s行，用量类型为[库存]，组件编码字段必录",
                    "MFTBomSaveValidator_17", "mmc-fmm-opplugin", new Object[0]), seq));
            }
        }
    }

    /**
     * Joins the two ids as text with an underscore, and String.valueOf turns a null into "null"
     * rather than failing. The map builder and validate both go through this, so keys match as
     * long as each side's id prints as the same digits.
     */
    private String getMaterialOrgKey(Object orgId, Object materialMasterId) {
        return String.valueOf(orgId).concat("_").concat(String.valueOf(materialMasterId));
    }

    // 物料在该组织下的生产信息,key:组织+物料
    private Map<String, DynamicObject> getMaterialMftInfo() {
        // 组织，物料的集合
        Map<Long, Set<Long>> orgMaterialMap = getMaterialIdSet();
        // An empty result makes every lookup miss, so any BOM that needed production info then
        // reports it as missing.
        Map<String, DynamicObject> mftMap = new HashMap<>(16);
        if (orgMaterialMap == null || orgMaterialMap.isEmpty()) {
            return mftMap;
        }
        for (Map.Entry<Long, Set<Long>> entrys : orgMaterialMap.entrySet()) {
            // 组织id
            Long orgId = entrys.getKey();
            // 物料集合
            Set<Long> materialMasterId = entrys.getValue();
            // One query per organization. It selects records whose master is in the collected set,
            // that are visible to that organization under the base-data filter, with enable 1 and
            // status C, which the messages describe as available and audited.
            QFilter qFilter = new QFilter("masterid", "in", materialMasterId);
            qFilter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("status", "=", "C"));
            // Only id and masterid are loaded. The result's own keys are ignored and each record
            // is re-keyed by organization and master id, so when two records share a master only
            // the last one kept survives.
            Map<Object, DynamicObject> mftCacheMap = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo",
                "id,masterid", new QFilter[]{qFilter});
            if (mftCacheMap == null || mftCacheMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> mfts : mftCacheMap.entrySet()) {
                DynamicObject mft = mfts.getValue();
                String keyString = getMaterialOrgKey(orgId, mft.getDynamicObject("masterid").getPkValue());
                mftMap.put(keyString, mft);
            }
        }
        return mftMap;
    }

    // 获取单据中所有的物料id
    private Map<Long, Set<Long>> getMaterialIdSet() {

        // Repeats validate's skip rules and conditions, so the query covers the ids that validate
        // will later look up.
        ExtendedDataEntity[] objs = getDataEntities();
        if (objs == null || objs.length <= 0) {
            return new HashMap<>(16);
        }
        // 物料的组织和物料的主数据标识
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        for (ExtendedDataEntity obj : objs) {
            DynamicObject bom = obj.getDataEntity();
            if (bom == null) {
                continue;
            }
            DynamicObject materialid = bom.getDynamicObject("materialid");
            if (materialid == null) {
                continue;
            }
            DynamicObject type = bom.getDynamicObject("type");
            if (type == null) {
                continue;
            }
            String purpose = type.getString("purpose");
            DynamicObject materialInfo = bom.getDynamicObject("material");
            // 根据组织+物料主键标识，判断数据库中是否存在有效的物料生产信息
            DynamicObject orgObj = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
            Long orgId = orgObj == null ? 0L : orgObj.getLong("id");
            // BOMs with the same creating organization share one set, so their ids merge,
            // duplicates collapse and each organization needs only one query.
            Set<Long> materialMasterIdSet = orgMaterialMap.get(orgId);
            if (materialMasterIdSet == null) {
                materialMasterIdSet = new HashSet<>(16);
            }
            // 形成判断主产品物料数据的Map
            if (("A".equals(purpose) || "C".equals(purpose)) && materialInfo == null) {
                // Stores getLong("id"), while validate looks up with getPkValue(); both go through
                // getMaterialOrgKey to form the key.
                materialMasterIdSet.add(materialid.getLong("id"));
            }

            // 层级下钻查询方便开始
            DynamicObjectCollection entry = bom.getDynamicObjectCollection("entry");
            for (DynamicObject entryData : entry) {
                String entrytype = entryData.getString("entrytype");
                if (!"A".equals(entrytype)) {
                    continue;
                }
                DynamicObject entrymaterialid = entryData.getDynamicObject("entrymaterialid");
                if (entrymaterialid == null) {
                    continue;
                }
                // 物料
                DynamicObject entrymaterial = entryData.getDynamicObject("entrymaterial");
                // Only type A rows with a material and no material record, on purpose A or C BOMs,
                // are collected. This is the same rule validate applies to entryHasMftInfo.
                if (entrymaterial == null && ("A".equals(purpose) || "C".equals(purpose))) {
                    materialMasterIdSet.add(entrymaterialid.getLong("id"));
                }
            }
            // The set is put back even when empty, so an organization can appear with no ids at
            // all.
            orgMaterialMap.put(orgId, materialMasterIdSet);
        }
        return orgMaterialMap;
    }
}
