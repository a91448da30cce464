package kd.mmc.mrp.model.table;

/**
 * 供需平衡明细表
 */
public class DataBalanceTable extends DataTable {
}
