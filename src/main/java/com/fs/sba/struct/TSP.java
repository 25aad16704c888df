package com.fs.sba.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Holds one share's bid and close prices for s_closedate, which fetchResult copies from the four
 * same-named columns of the current ResultSet row. SQL NULL columns give null fields.
 */
public class TSP implements Serializable {
	public String s_sharecode;
	public Date s_closedate;
	public BigDecimal s_bidprice;
	public BigDecimal s_closeprice;

	public void fetchResult(ResultSet rs) throws Exception {
		s_sharecode = rs.getString("s_sharecode");
		s_closedate = rs.getDate("s_closedate");
		s_bidprice = rs.getBigDecimal("s_bidprice");
		s_closeprice = rs.getBigDecimal("s_closeprice");
	}
}
