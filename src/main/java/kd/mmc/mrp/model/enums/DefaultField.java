/*
 * Lists the standard column names of the requirement, supply and BOM tables as enum constants.
 * getName returns the constant name itself, so a column is addressed by strings such as "MATERIAL"
 * or "__PRIORITY_LEVEL__".
 */
package kd.mmc.mrp.model.enums;

/**
 * 数据表的默认列；列名即常量名
 */
public interface DefaultField {

    String getName();

    /** 需求列 */
    enum RequireField implements DefaultField {
        MATERIAL, QTY, DATE, BASEUNIT, YIELD, SUPPLYORGUNIT, PLAN_STRATEGY, DEFAULT_PLAN_STRATEGY, BILL_ENTITY, BILLID,
        BILLENTRYID, BILLNUMBER, BILLENTRYSEQ, SUPPLYBILLID, RECQTY, EXCEPTIONNUMBER, EXCEPTIONMSG, __PRIORITY_LEVEL__,
        __MERGE_REQQTY_, __DEPENDENT_UNIT_QTY__, __CHILDFIXSCRAP__, __CHILDAMTTYPE__, __UNUSED_REC_QTY__, __ISONWORK__;

        @Override
        public String getName() {
            return name();
        }
    }

    /** 供给列 */
    enum SupplyField implements DefaultField {
        MATERIAL, QTY, DATE, SUPPLYORGUNIT, BILL_ENTITY, BILLID, BILLENTRYID, BILLNUMBER, ISONWORK, ISSTORAGEDATA,
        ISENABLE, PRIORITY, RESERVEBILLENTRYID;

        @Override
        public String getName() {
            return name();
        }
    }

    /** BOM 列：一行为一个父件-子件分录 */
    enum BOMField implements DefaultField {
        /**
         * Declaration order sets column positions in BOMStructDataTable, which passes values() to
         * the DataTable constructor. For example, BOMID is column 0 and MATERIAL is column 1.
         */
        BOMID, MATERIAL, ENTRYMATERIAL, QTY, QTYTYPE, FIXSCRAP, LEADTIME, YIELD, AUXPROPERTY, REPLACEMATERIAL, CONFIG, ORG;

        @Override
        public String getName() {
            return name();
        }
    }
}
