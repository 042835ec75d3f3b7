/*
 * Holds one subscription option's string id, free days, cost and SKU, all set by the constructor.
 */
package com.calsatix.base;

class Subscription 
{
	int stringId;
	int freeDays;
	float costs;
	String sku;
	
	Subscription(int _stringId, int _freeDays, float _costs, String _sku)
	{
	   stringId = _stringId;
	   freeDays = _freeDays;
	   costs = _costs;
	   sku = _sku;	
	}
}
