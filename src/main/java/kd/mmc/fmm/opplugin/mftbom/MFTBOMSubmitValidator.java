/*
 * Validates a manufacturing BOM on save or submit and records every rule violation as an error
 * message against the data entity, without throwing. validate walks each BOM header, resolves its
 * type and product, checks the co-product rows, then loops over the component rows. Each component
 * row goes through the helper checks for material configuration, material attribute, step-quantity
 * ranges and work-centre quantities, followed by checks on version, issue warehouse and location,
 * and transfer-out warehouse and location. A failed check usually ends with continue, so later
 * checks on that row are skipped, while other rows and other BOMs are still checked.
 * matAttrValidate also writes the jump-level flag back onto the component row.
 */
package kd.mmc.fmm.opplugin.mftbom;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * * 生产BOM提交、保存校验
 *
 * *
 */
public class MFTBOMSubmitValidator extends AbstractValidator {
    /**
     * Runs only for the "save" and "submit" operation keys, compared case-insensitively, so any
     * other operation passes with no messages. A BOM with no data entity or no BOM type is skipped
     * entirely, and a BOM whose resolved product is null gets no component checks at all.
     */
    @Override
    public void validate() {
        // The operation key decides whether anything is checked, and the data entities are the
        // BOMs; each error is tied to the entity it came from.
        String operate = getOperateKey();
        ExtendedDataEntity[] objs = getDataEntities();
        // 提交与保存事件
        if ("submit".equalsIgnoreCase(operate) || "save".equalsIgnoreCase(operate)) {
            // Each BOM is checked on its own, so one invalid BOM does not stop the checks on the
            // others in the same batch.
            for (ExtendedDataEntity obj : objs) {
                DynamicObject bom = obj.getDataEntity();
                if (bom != null) {
                    String bomNum = bom.getString("number");
                    // BOM类型
                    DynamicObject type = MMCUtils.getDynamicObjectDynamicObjectData(bom,"type");
                    // Without a BOM type neither the purpose nor the version flag can be read, so
                    // the whole BOM is skipped.
                    if (type != null) {
                        // 是否版本
                        boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type,"isversion");
                        // 用途
                        String purpose = MMCUtils.getDynamicObjectStringData(type,"purpose");
                        // 产品
                        DynamicObject material = MMCUtils.getDynamicObjectDynamicObjectData(bom,"material");
                        // 用途为A或C时校验
                        if(("A".equals(purpose) || "C".equals(purpose)) && material == null){
                            // This error is recorded but validation goes on, because the
                            // materialid field below may still supply a product for the component
                            // checks.
                            this.addErrorMessage(obj,String.format(ResManager.loadKDString("提交失败：BOM[%s]产品编码对应生产信息为空，请先填写生产信息", "MFTBOMSubmitValidator_17", "mmc-fmm-opplugin", new Object[0]),bomNum));
                        }
                        // 存在materialid字段时以其为准
                        if (bom.getDataEntityType().getProperties().containsKey("materialid")) {
                            // When the entity type declares materialid, its value replaces the
                            // product read from the material field, even if that value is null,
                            // and the null check below then decides whether components are
                            // checked.
                            material = MMCUtils.getDynamicObjectDynamicObjectData(bom,"materialid");
                        }
                        // All component and co-product checks depend on a resolved product; if it
                        // is null, only the header error above can have been raised.
                        if(material != null){
                            // 选项控制，A为单选
                            String optionCtl =MMCUtils.getDynamicObjectStringData(bom,"optioncontrol");

                            // 主产品为特征件且选项控制为单选时，组件必须为可选
                            boolean isEntryOptTrue=false;
                            //配置属性和配置类型
                            String configproperties=material.getString("configproperties");
                            String configType=type.getString("configtype");
                            // The flag is true only when all three codes match: BOM config type
                            // "A", product config property "3" and option control "A". Later it
                            // requires every component row to be marked optional.
                            if("A".equals(configType) && "3".equals(configproperties) && "A".equals(optionCtl)){
                                isEntryOptTrue=true;
                            }
                            // 校验联副产品信息填充
                            DynamicObjectCollection copEntry = bom.getDynamicObjectCollection("copentry");
                            // Co-product rows are checked before the component rows and do not
                            // affect them.
                            this.copEntryValidate(obj, copEntry);
                            // 组件分录
                            Object entryObj = MMCUtils.getDynamicObjectData(bom,"entry");
                            // Starts from an empty collection so that a missing or differently
                            // typed entry value simply gives zero iterations rather than a cast
                            // failure.
                            DynamicObjectCollection entrys = new DynamicObjectCollection();
                            if(entryObj instanceof DynamicObjectCollection){
                                entrys = (DynamicObjectCollection)entryObj;
                            }
                            // i is the zero-based row index; messages report i + 1, so the first
                            // row is shown as row 1.
                            for (int i = 0; i < entrys.size(); i++) {
                                DynamicObject entry = entrys.get(i);
                                // 物料信息
                                DynamicObject entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entrymaterial");
                                // 用途为A或C时校验
                                if(("A".equals(purpose) || "C".equals(purpose)) && entrymaterial == null){
                                    // For purposes A and C, a row with no component material is
                                    // reported and skipped before any other check on that row.
                                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("组件分录第%s行，组件编码对应生产信息为空,请先填写生产信息", "MFTBOMSubmitValidator_18", "mmc-fmm-opplugin", new Object[0]), (i+1)));
                                    continue;
                                }
                                // 存在entrymaterialid字段时以其为准
                                if (entry.getDataEntityType().getProperties().containsKey("entrymaterialid")) {
                                    // As with the header product, entrymaterialid takes precedence
                                    // when the row type declares it, and it can turn the material
                                    // into null, which skips every remaining check on that row.
                                    entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entrymaterialid");
                                }
                                if (entrymaterial != null) {
                                    // 组件启用物料版本，优先取物料主档的值
                                    DynamicObject entrymaterialMaster = MMCUtils.getDynamicObjectDynamicObjectData(entrymaterial, "masterid");
                                    // The material master record, when present, is used for the
                                    // version flag and the configuration check; the row material
                                    // itself is still used for the attribute check and the
                                    // configuration-property and number reads further down.
                                    DynamicObject entrymaterialObj = entrymaterial;
                                    if(entrymaterialMaster != null){
                                        entrymaterialObj = entrymaterialMaster;
                                    }
                                    // This flag drives the version-number requirement below, where
                                    // a null entryversion on a version-enabled material is an
                                    // error whatever the purpose or attribute.
                                    Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(entrymaterialObj,"isenablematerialversion");
                                    // 组件编码
                                    this.entryMatVal(obj, entrymaterialObj,purpose, i);
                                    // 物料属性
                                    String entrymaterialattr = MMCUtils.getDynamicObjectStringData(entry,"entrymaterialattr");
                                    // Purpose "B" skips the material-attribute check, so its
                                    // jump-level flag is left as it is and phantom rows are not
                                    // restricted there.
                                    if(!"B".equals(purpose)){
                                        boolean retFlag = this.matAttrValidate(obj, entry, entrymaterial, entrymaterialattr, i);
                                        // A false result means matAttrValidate already added a
                                        // message for this row, so the quantity, warehouse and
                                        // option checks are skipped for it.
                                        if(!retFlag){
                                            // 跳过后面的处理
                                            continue;
                                        }
                                    }
                                    // 用量分子
                                    BigDecimal entryqtynumerator = MMCUtils.getDynamicObjectBigDecimalData(entry,"entryqtynumerator");
                                    // A numerator of zero or less is reported; for example 0 and
                                    // -1 both fail, while 0.5 passes, and only a positive
                                    // numerator leads to the remaining checks.
                                    if (BigDecimal.ZERO.compareTo(entryqtynumerator) >= 0) {
                                        this.addErrorMessage(obj, String.format(ResManager.loadKDString("组件分录第%s行，用量分子必须大于0", "MFTBOMSubmitValidator_1",
                                                        "mmc-fmm-opplugin", new Object[0]), (i + 1)));
                                    } else {
                                        // 阶梯用量区间校验
                                        this.qtyEntryValidate(obj, entry, i);
                                        // 工作中心分录校验
                                        this.workstationEntryVal(obj, entry, i);

                                        // 版本号
                                        DynamicObject entryversion = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entryversion");
                                        // A missing version is an error in two cases: the material
                                        // has versions enabled, or the BOM type has versions
                                        // enabled and the component is not a purchased part.
                                        if (entryversion == null) {
                                            // This check comes before the purchased-part
                                            // exemption, so a version-enabled purchased part still
                                            // needs a version.
                                            if (isenablematerialversion) {
                                                // 版本号不能为空
                                                this.addErrorMessage(obj,String.format(ResManager.loadKDString("组件分录第%s行,请填写\"版本号\"。", "MFTBOMSubmitValidator_2", "mmc-pdm-opplugin", new Object[0]),(i + 1)));
                                                // Skipping here means the warehouse and option
                                                // checks are not run on this row until the version
                                                // is filled.
                                                continue;
                                            }
                                            // 物料属性为外购件时不做校验
                                            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr)) {
                                                // BOM类型开启版本管理时，组件分录第%s行”版本号“必录。
                                                if (isVersion) {
                                                    this.addErrorMessage(obj,String.format(ResManager.loadKDString("BOM类型开启版本管理，组件分录第%s行\"版本号\"必录。", "MFTBOMSubmitValidator_16",
                                                                    "mmc-pdm-opplugin", new Object[0]),(i + 1)));
                                                    continue;
                                                }
                                            }
                                        }

                                        //***********************确认发料仓库，仓位是否存在（BD仓库信息）
                                        //物料默认发料仓库
                                        DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entrywarehouse");
                                        // 默认发料仓位
                                        DynamicObject entrylocation = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entrylocation");
                                        if (entrywarehouse != null) {
                                            // The warehouse is reloaded as a full bd_warehouse
                                            // record, because the row reference may not carry
                                            // isopenlocation or the location sub-rows; each row
                                            // with a warehouse costs one load.
                                            entrywarehouse = BusinessDataServiceHelper.loadSingle(entrywarehouse.getPkValue(),
                                                    "bd_warehouse");
                                            Boolean isopenlocation = MMCUtils.getDynamicObjectBooleanData(entrywarehouse,"isopenlocation");
                                            // A warehouse that uses locations and has no location
                                            // on the row passes with no error, so a location is
                                            // optional there; in every other case the branch below
                                            // checks the pair.
                                            if (!isopenlocation || (entrylocation != null)) {
                                                if (isopenlocation) { // 对于启用库位的仓库检查库位
                                                    // 获取仓库中的所有库位分录
                                                    DynamicObjectCollection entryentitys = entrywarehouse
                                                            .getDynamicObjectCollection("entryentity");
                                                    // The row location counts as valid only if one of
                                                    // the warehouse's location sub-rows refers to the
                                                    // same primary key; sub-rows with no location are
                                                    // ignored.
                                                    boolean locationFound = false;
                                                    for (int j = 0; j < entryentitys.size(); j++) {
                                                        DynamicObject entryentity = entryentitys.get(j);
                                                        DynamicObject location = MMCUtils.getDynamicObjectDynamicObjectData(entryentity,"location");
                                                        if (entrylocation != null) {
                                                            // 如果填写了库位，判空是必要的
                                                            if (location != null && entrylocation.getPkValue().equals(location.getPkValue())) {
                                                                locationFound = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // An empty location list in a location-enabled
                                                    // warehouse also ends here, because no match can be
                                                    // found.
                                                    if (!locationFound) {
                                                        this.addErrorMessage(obj,
                                                                String.format(ResManager.loadKDString(
                                                                                "组件分录第%1$s行,默认发料仓库[%2$s],不存在仓位[%3$s]", "MFTBOMSubmitValidator_4",
                                                                                "mmc-fmm-opplugin", new Object[0]),
                                                                        (i + 1),
                                                                        MMCUtils.getDynamicObjectStringData(entrywarehouse,"name"), MMCUtils.getDynamicObjectStringData(entrylocation,"name")));
                                                        continue;
                                                    }
                                                }else{ // 未启用库位，填写了库位的报错
                                                    // A warehouse without locations must not have a
                                                    // location on the row.
                                                    if (entrylocation != null) {
                                                        this.addErrorMessage(obj,
                                                                String.format(ResManager
                                                                                .loadKDString("组件分录第%s行,默认发料仓库未启用仓位,不能填写仓位。", "MFTBOMSubmitValidator_5",
                                                                                        "mmc-fmm-opplugin", new Object[0]),
                                                                        (i + 1)));
                                                        continue;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A location without a warehouse is rejected on its
                                            // own, since there is no warehouse to check it
                                            // against.
                                            if (entrylocation != null) {
                                                this.addErrorMessage(obj,
                                                        String.format(ResManager.loadKDString(
                                                                        "组件分录第%s行,未填写默认发料仓库,不能填写仓位。", "MFTBOMSubmitValidator_6",
                                                                        "mmc-fmm-opplugin", new Object[0]),
                                                                (i + 1)));
                                                continue;
                                            }
                                        }
                                        // ***********************确认调出仓库信息
                                        //调出仓库
                                        DynamicObject entryoutwarehouse = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entryoutwarehouse");
                                        // 调出仓位
                                        DynamicObject entryoutlocation = MMCUtils.getDynamicObjectDynamicObjectData(entry,"entryoutlocation");
                                        // The transfer-out warehouse and location follow the same
                                        // rules and order as the issue warehouse and location
                                        // above, using their own error messages.
                                        if (entryoutwarehouse != null) {
                                            entryoutwarehouse = BusinessDataServiceHelper.loadSingle(entryoutwarehouse.getPkValue(),
                                                    "bd_warehouse");
                                            Boolean isopenlocation = MMCUtils.getDynamicObjectBooleanData(entryoutwarehouse,"isopenlocation");

                                            // As above, a location-enabled transfer-out warehouse
                                            // with no location passes without an error.
                                            if (!isopenlocation || (entryoutlocation != null)) {
                                                if (isopenlocation) {
                                                    // 获取仓库中的所有库位分录
                                                    DynamicObjectCollection entryentitys = entryoutwarehouse
                                                            .getDynamicObjectCollection("entryentity");
                                                    boolean locationFound = false;
                                                    for (int j = 0; j < entryentitys.size(); j++) {
                                                        DynamicObject entryentity = entryentitys.get(j);
                                                        DynamicObject location = MMCUtils.getDynamicObjectDynamicObjectData(entryentity,"location");

                                                        if (entryoutlocation != null) {
                                                            if (location != null && entryoutlocation.getPkValue().equals(location.getPkValue())) {
                                                                locationFound = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    // Reported when no sub-row of the reloaded
                                                    // transfer-out warehouse matches the chosen
                                                    // location's primary key.
                                                    if (!locationFound) {
                                                        this.addErrorMessage(obj,
                                                                String.format(ResManager.loadKDString(
                                                                                "组件分录第%1$s行,调出仓库[%2$s],不存在仓位[%3$s]。", "MFTBOMSubmitValidator_7",
                                                                                "mmc-fmm-opplugin", new Object[0]),
                                                                        (i + 1),
                                                                        MMCUtils.getDynamicObjectStringData(entryoutwarehouse,"name"), MMCUtils.getDynamicObjectStringData(entryoutlocation,"name")));
                                                        continue;
                                                    }
                                                }
                                                else{
                                                    // A transfer-out warehouse without locations cannot
                                                    // take a location.
                                                    if (entryoutlocation != null) {
                                                        this.addErrorMessage(obj, String.format(ResManager
                                                                        .loadKDString("组件分录第%s行,调出仓库未启用仓位,不能填写仓位。", "MFTBOMSubmitValidator_8",
                                                                                "mmc-fmm-opplugin", new Object[0]),
                                                                (i + 1)));
                                                        continue;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A transfer-out location given without a transfer-out
                                            // warehouse is rejected.
                                            if (entryoutlocation != null) {
                                                this.addErrorMessage(obj,
                                                        String.format(ResManager.loadKDString(
                                                                        "组件分录第%s行,未填写调出仓库,不能填写仓位。", "MFTBOMSubmitValidator_9",
                                                                        "mmc-fmm-opplugin", new Object[0]),
                                                                (i + 1)));
                                                continue;

                                            }
                                        }

                                        // 配置性为特征件时，不能为可选
                                        String entryConfigproperties=entrymaterial.getString("configproperties");
                                        // These last two checks can both fire on one row and do
                                        // not end it with continue; the messages show the row's
                                        // seq field and the material number instead of i + 1.
                                        boolean opt = entry.getBoolean("opt");
                                        // Configuration property "3" on the component material
                                        // forbids marking the row as optional.
                                        if("3".equals(entryConfigproperties) && opt){
                                            this.addErrorMessage(obj,String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：物料属性为特征件，只能为不可选。", "MFTBomSaveValidator_19", "mmc-fmm-opplugin", new Object[0]),entry.getString("seq"),entrymaterial.getString("number")));
                                        }

                                        // 主产品为特征件且选项控制为单选时，组件只能为可选的
                                        if(isEntryOptTrue && !opt){
                                            // Raised when the header flag set earlier is true and
                                            // this row is not optional, so under that header every
                                            // row must be optional.
                                            this.addErrorMessage(obj,String.format(ResManager.loadKDString("组件第%1$s行物料%2$s：组件选配的主产品为特征件且选项控制为单选时，组件必须为可选。", "MFTBomSaveValidator_14", "mmc-fmm-opplugin", new Object[0]),entry.getString("seq"),entrymaterial.getString("number")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * 部件编码
     *
     * @param obj
     * @param entrymaterialObj
     * @param purpose
     * @param rowIndex
     */
    private void entryMatVal(ExtendedDataEntity obj, DynamicObject entrymaterialObj, String purpose, int rowIndex) {
        // Only a bd_material record has its configproperties read; for any other entity type, such
        // as a master record of another type, the code stays empty and no error is raised.
        String entityName = entrymaterialObj.getDataEntityType().getName();
        String configProperties = "";
        if ("bd_material".equals(entityName)) {
            configProperties = entrymaterialObj.getString("configproperties");
        }
        // 为配置件或者特征件，且用途为A，则直接报错
        if (("2".equals(configProperties) || "3".equals(configProperties)) && "A".equals(purpose)) {
            // Raised only when the property is "2" or "3" and the purpose is "A"; for example
            // property "3" with purpose "C" passes. The caller goes on with the row after this
            // message.
            this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                            "组件分录第%1$s行，制造BOM时，组件编码不能为配置件或特征件。", "MFTBOMSubmitValidator_15",
                            "mmc-fmm-opplugin", new Object[0]),
                    (rowIndex + 1)));
            return;
        }
    }
    /**
     * 工作中心分录校验
     * @param obj
     * @param entry
     * @param rowIndex
     */
    private void workstationEntryVal(ExtendedDataEntity obj, DynamicObject entry, int rowIndex){
        // 组件数量
        BigDecimal entryQty = entry.getBigDecimal("entryqty");
        // 工作中心分录
        DynamicObjectCollection workEntryCol = entry.getDynamicObjectCollection("workstationentry");
        // A row without a work-centre collection has nothing to check.
        if(workEntryCol == null) return;
        // 键：工作中心，值： 数量
        Map<String, BigDecimal> qtyMap = new HashMap<>(100);
        // Quantities are summed per work centre by primary key, and each running total must not
        // exceed the component quantity; for example, with entryqty 10, rows (W1, 6) and (W1, 5)
        // give 11 and fail, while (W1, 6) and (W2, 6) pass because each centre is compared on its
        // own.
        for(int i=0;i < workEntryCol.size();i++){
            DynamicObject workEntry = workEntryCol.get(i);
            // 工作中心
            DynamicObject workcenter = workEntry.getDynamicObject("workcenter");
            // The first row without a work centre ends the whole check, so the rows after it are
            // not totalled or reported.
            if(workcenter == null){
                this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "组件分录第%1$s行，请填写工作中心。", "MFTBOMSubmitValidator_19",
                                "mmc-fmm-opplugin", new Object[0]),(rowIndex + 1)));
                return;
            }
            BigDecimal workEntryQty = workEntry.getBigDecimal("workentryqty");
            String workcenterId = workcenter.getPkValue().toString();
            String workcenterNum = workcenter.getString("number");
            // The map holds the running total per centre; a null result means this is the first
            // row seen for that centre.
            BigDecimal totalCount = qtyMap.get(workcenterId);
            if(totalCount == null){
                // A single row larger than the component quantity fails at once, for example 12
                // against 10.
                if(workEntryQty.compareTo(entryQty) > 0){
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "组件分录第%1$s行，工作中心[%2$s]数量总和大于组件数量，请重新配置。", "MFTBOMSubmitValidator_10",
                                    "mmc-fmm-opplugin", new Object[0]),(rowIndex + 1),workcenterNum));
                    return;
                }
                qtyMap.put(workcenterId, workEntryQty);
            }else{
                // Totals are stored only while they remain within the limit, and the first
                // overflow reports the centre number and returns, so at most one quantity message
                // is produced per component row.
                BigDecimal count = totalCount.add(workEntryQty);
                if(count.compareTo(entryQty) > 0){
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "组件分录第%1$s行，工作中心[%2$s]数量总和大于组件数量，请重新配置。", "MFTBOMSubmitValidator_10",
                                    "mmc-fmm-opplugin", new Object[0]),(rowIndex + 1),workcenterNum));
                    return;
                }
                qtyMap.put(workcenterId, count);
            }

        }
    }

    /**
     * 物料属性校验
     *
     * @param obj
     * @param entry
     * @param entrymaterial
     * @param entrymaterialattr
     * @param i
     */
    public boolean matAttrValidate(ExtendedDataEntity obj, DynamicObject entry, DynamicObject entrymaterial, String entrymaterialattr, int i) {
        // Sets entryisjumplevel from the material attribute: false for purchased parts and true
        // for phantom parts, while other attributes keep their current value. The flag is written
        // before any error is raised, so it is changed even on a row that fails.
        String entryQtyType = MMCUtils.getDynamicObjectStringData(entry,"entryqtytype");
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entrymaterialattr)) {
            entry.set("entryisjumplevel", Boolean.FALSE);
        }
        else if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entrymaterialattr)) {
            // A phantom part is marked as jump-level, then checked for a step quantity type and
            // install positions.
            entry.set("entryisjumplevel", Boolean.TRUE);
            // The quantity type is compared case-insensitively with the step value; a phantom row
            // with a step quantity fails.
            if (StringUtils.equalsIgnoreCase(entryQtyType, MFTBOMEntryQtyTypeEnum.STEP.getValue())) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "组件分录第%s行，[物料属性]为[虚拟]，[用量类型]不能为[阶梯]。", "MFTBOMSubmitValidator_11",
                                "mmc-fmm-opplugin", new Object[0]),
                        (i + 1)));
                // Returning false makes validate skip the rest of this row.
                return false;
            } else {
                // 虚拟件不能设置安装位置
                DynamicObjectCollection setupentryCol = entry.getDynamicObjectCollection("setupentry");
                // A null or empty install-position collection passes; any row in it fails for a
                // phantom part.
                if (setupentryCol != null && !setupentryCol.isEmpty()) {
                    this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                    "组件分录第%s行，[物料属性]为[虚拟]，不能设置安装位置。", "MFTBOMSubmitValidator_12",
                                    "mmc-fmm-opplugin", new Object[0]),
                            (i + 1)));
                    return false;

                }
            }
        }
        // Purchased parts, phantom parts that passed, and any other attribute all return true.
        return true;
    }

    /**
     * 联副产品信息校验（联副产品必须包含生产信息）
     *
     * @param obj
     * @param copEntry
     */
    public void copEntryValidate(ExtendedDataEntity obj, DynamicObjectCollection copEntry
        ) {
        // A BOM without a co-product collection passes.
        if (copEntry == null) {
            return;
        }
        for (int i = 0; i < copEntry.size(); i++) {
            DynamicObject copEntryObj = copEntry.get(i);
            // 联副产品信息
            DynamicObject mftInfoObj = copEntryObj.getDynamicObject("copentrymaterial");
            // Rows with no co-product material are skipped here without a message.
            if (mftInfoObj == null) {
                continue;
            }
            // 是否为联副产品
            String isjointproduct = mftInfoObj.getString("isjointproduct");
            // Only the exact string "false" fails, so a null or any other value passes; each
            // failing row adds its own message and the loop goes on to the next row.
            if ("false".equals(isjointproduct)) {
                this.addErrorMessage(obj, String.format(ResManager.loadKDString(
                                "联副产品第%s行，产品编码对应生产信息未开启联副产品。", "MFTBOMSubmitValidator_13",
                                "mmc-fmm-opplugin", new Object[0]),
                        (i + 1)));
            }
        }
    }

    /**
     * 阶梯用量校验
     *
     * @param obj
     * @param entry
     * @param i
     */
    public void qtyEntryValidate(ExtendedDataEntity obj, DynamicObject entry, int i) {
        // 阶梯用量分录
        DynamicObjectCollection qtyentrys = entry.getDynamicObjectCollection("qtyentry");
        // Compares each pair of step rows once, taking m before n, so n ranges are checked in
        // n(n-1)/2 comparisons.
        for (int m = 0; m < qtyentrys.size(); m++) {
            DynamicObject qtyentry = qtyentrys.get(m);
            BigDecimal qtyentrybatchstartqty = MMCUtils.getDynamicObjectBigDecimalData(qtyentry,
                    "qtyentrybatchstartqty");
            BigDecimal qtyentrybatchendqty = MMCUtils.getDynamicObjectBigDecimalData(qtyentry,
                    "qtyentrybatchendqty");
            // 校验对应阶梯用量是否重叠
            for (int n = m + 1; n < qtyentrys.size(); n++) {
                // Each range is taken as a start and end quantity.
                DynamicObject qtyentry1 = qtyentrys.get(n);
                BigDecimal qtyentrybatchstartqty1 = MMCUtils.getDynamicObjectBigDecimalData(qtyentry1,
                        "qtyentrybatchstartqty");
                BigDecimal qtyentrybatchendqty1 = MMCUtils.getDynamicObjectBigDecimalData(qtyentry1,
                        "qtyentrybatchendqty");
                // 两个区间既不在左侧也不在右侧时即为重叠
                if (!(qtyentrybatchstartqty.compareTo(qtyentrybatchendqty1) >= 0
                        || qtyentrybatchendqty.compareTo(qtyentrybatchstartqty1) <= 0)) {
                    // Two ranges overlap unless one ends at or before the other starts; [0,10] and
                    // [10,20] share only an endpoint and pass, while [0,10] and [5,15] fail. Every
                    // overlapping pair adds its own message, all citing the same component row.
                    this.addErrorMessage(obj,
                            String.format(ResManager.loadKDString("组件分录第%s行，对应阶梯用量出现重叠，请重新配置。",
                                            "MFTBOMSubmitValidator_14", "mmc-fmm-opplugin", new Object[0]),
                                    (i + 1)));
                }
            }
        }
    }

}
