/*
 * Serializable holder of one account's four BigDecimal call and force values as public fields,
 * with no behaviour.
 */
package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
	call/force list
*/
public class CallForce implements Serializable {
	public String s_account;
	public BigDecimal s_calllmv;
	public BigDecimal s_callsmv;
	public BigDecimal s_forcelmv;
	public BigDecimal s_forcesmv;
}
