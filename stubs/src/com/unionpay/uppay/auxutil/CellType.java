// Stand-in for the UnionPay plug-in's CellType: kinds of table cells (0 and 1 mark the top and bottom rows).
package com.unionpay.uppay.auxutil;

public enum CellType {
	ECellCardDetail(2), ECellContainChkBox(3), ECellContainBtn(4);

	public final int value;

	CellType(int value) {
		this.value = value;
	}
}
