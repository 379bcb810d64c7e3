// Stand-in for com.google.android.gms.common.api.Api (play-services-base), which is not served.
// Only a token naming an API for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api<O> {
}
