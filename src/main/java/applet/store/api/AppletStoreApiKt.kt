/*
 * Creates AppletStoreApi proxies from the two Retrofit instances that ApiServiceFactory returns
 * for its CONFIG argument.
 */
package applet.store.api

import v7.ApiServiceFactory

internal fun createAppletStoreApi(): AppletStoreApi {
    return ApiServiceFactory.getRetrofit(ApiServiceFactory.CONFIG).create(AppletStoreApi::class.java)
}

internal fun createAppletStoreApiAlt(): AppletStoreApi {
    return ApiServiceFactory.getRetrofitAlt(ApiServiceFactory.CONFIG).create(AppletStoreApi::class.java)
}
