/*
 * Joins Volley's success and error callbacks so one object can serve as both for PostFormRequest.
 */
package com.dm.xiaoyuan666.util;

import com.android.volley.Response;

public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
