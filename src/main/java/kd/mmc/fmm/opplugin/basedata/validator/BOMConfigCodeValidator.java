/*
 * Checks each BOM before an operation: a type is required, types with purpose "B" skip all further
 * checks, and purpose "C" needs a header configured code. The other records go through
 * entryValidate, which resolves each component's material master and, under purpose "C", matches
 * entry configured codes to the master's configproperties. It also writes configproperties back
 * onto every row it checks.
 */
package kd.mmc.fmm.opplugin.basedata.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BOMConfigCodeValidator extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] objs = getDataEntities();
        // An empty or absent batch adds no messages.
        if (objs == null || objs.length <= 0) {
            return;
        }
        for (ExtendedDataEntity obj : objs) {
            // 获取数据包实体
            DynamicObject bom = obj.getDataEntity();

            DynamicObject typeObj = bom.getDynamicObject("type");
            if (typeObj == null) {
                addErrorMessage(obj, String.format(ResManager.loadKDString("请填写BOM类型。", "BOMConfigCodeValidator_0", "mmc-fmm-opplugin", new Object[0])));
            } else {
                String purpose = typeObj.getString("purpose");
                // Purpose "B" also skips the entry loop, so its rows get no configproperties
                // copied.
                if ("B".equals(purpose)) {
                    continue;
                }

                DynamicObject configCodeObj = bom.getDynamicObject("configuredcode");
                // A purpose "C" record that has a header code still reaches the entry checks
                // below.
                if ("C".equals(purpose) && (configCodeObj == null)) {
                    // 添加错误信息到扩展实体
                    addErrorMessage(obj, String.format(ResManager.loadKDString("BOM类型[%s]用途为“订单”，请填写“配置号”。", "BOMConfigCodeValidator_1", "mmc-fmm-opplugin", new Object[0]), typeObj.getString("number")));
                } else {
                    entryValidate(bom, obj);
                }
            }
        }
    }

    /**
     * Expects a non-null type, which validate has already checked; a null type would fail on the
     * next line.
     */
    public void entryValidate(DynamicObject bom, ExtendedDataEntity obj) {
        DynamicObject typeObj = bom.getDynamicObject("type");
        String purpose = typeObj.getString("purpose");

        DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
        if (entryCol == null) {
            return;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entry = entryCol.get(i);


            DynamicObject entryMatInfo = entry.getDynamicObject("entrymaterial");
            // When the entry type defines entrymaterialid, it takes precedence over entrymaterial.
            if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
                entryMatInfo = entry.getDynamicObject("entrymaterialid");
            }
            if (entryMatInfo == null) {
                addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%s行,组件编码为空，请填写组件编码。", "BOMConfigCodeValidator_2", "mmc-fmm-opplugin", new Object[0]), i + 1));
                // Stops at the first empty component. For example, if row 2 of 5 is empty, rows 3
                // to 5 get neither checks nor configproperties.
                return;
            }
            // 物料生产信息取其对应的物料主档
            DynamicObject entryMatObj = null;
            // A manufacturing-info record is replaced by its master material, so configproperties
            // and number come from the master.
            if ("bd_materialmftinfo".equals(entryMatInfo.getDataEntityType().getName())) {
                entryMatObj = entryMatInfo.getDynamicObject("masterid");
            } else {
                entryMatObj = entryMatInfo;
            }

            String configproperties = entryMatObj.getString("configproperties");
            DynamicObject entryConfigCode = entry.getDynamicObject("entryconfiguredcode");
            // Under purpose "C", configproperties "2" requires an entry code and any other value
            // forbids one. Either error names the 1-based row and the master number.
            if ("C".equals(purpose) && "2".equals(configproperties) && (entryConfigCode == null)) {
                addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]对应物料为配置件，请填写“配置号”。", "BOMConfigCodeValidator_3", "mmc-fmm-opplugin", new Object[0]), i + 1, entryMatObj.getString("number")));
            }
            if ("C".equals(purpose) && !"2".equals(configproperties) && (entryConfigCode != null)) {
                addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码[%2$s]对应物料为通用件，不能填写“配置号”。", "BOMConfigCodeValidator_4", "mmc-fmm-opplugin", new Object[0]), i + 1, entryMatObj.getString("number")));
            }

            // Runs for every row checked, whatever the purpose and even after an error.
            entry.set("configproperties", configproperties);
        }
    }


}
