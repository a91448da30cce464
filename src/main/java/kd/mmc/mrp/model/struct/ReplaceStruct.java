/*
 * Records a replace group. The BOM row, main material and replacement list are fixed at
 * construction. The unit quantity is public and mutable and stays null until it is assigned.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 替代组：BOM 分录的主料、替代料与主料单位用量
 */
public class ReplaceStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int bomRow;
    public final String mainMaterial;
    public final List<String> replaceMaterials;
    public BigDecimal unitQty;

    public ReplaceStruct(int bomRow, String mainMaterial, List<String> replaceMaterials) {
        this.bomRow = bomRow;
        this.mainMaterial = mainMaterial;
        this.replaceMaterials = replaceMaterials;
    }
}
