/*
 * Callback that hands a listener the current search text.
 */
package com.belnovio.myjavalibrary;

public interface OnSearchTextChanged 
{
	void onSearchTextChanged(String xi_SearchText);
}
