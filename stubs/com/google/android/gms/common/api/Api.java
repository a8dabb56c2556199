// Stand-in for Play services' com.google.android.gms.common.api.Api: one service a client is built for;
// O is the type of the options that addApi(Api, options) takes.
package com.google.android.gms.common.api;

public class Api<O> {
}
