/*
 * Receives the Retrofit result of the gray release version batch request. A successful HTTP
 * response hands its body's data to GrayAppletHandler. Transport failures and error responses are
 * only logged, so nothing downstream runs in those cases.
 */
package app.store2

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.getResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 灰度应用更新请求回调
 */
internal class GrayAppletCallback(
    private val handler: GrayAppletHandler
) : Callback<ApiResponse<GrayAppletVersionBatchResp>> {

    override fun onFailure(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, t: Throwable) {
        FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
        FinAppTrace.e("FinStoreImpl", t.localizedMessage)
    }

    override fun onResponse(call: Call<ApiResponse<GrayAppletVersionBatchResp>>, response: Response<ApiResponse<GrayAppletVersionBatchResp>>) {
        if (response.isSuccessful()) {
            // The data may be null; handleGrayBatch treats that like an empty list.
            handler.handleGrayBatch((response.body() as ApiResponse<GrayAppletVersionBatchResp>).data)
        } else {
            FinAppTrace.d("RestUtil", "response is not successful:$response")
            val errorMessage = response.errorBody()?.string()
            val error = getResponseError(errorMessage)
            // Prefers the parsed error field when it is not blank, otherwise falls back to the raw
            // error body text.
            val message = error?.error?.takeIf { it.isNotBlank() } ?: errorMessage
            FinAppTrace.e("FinStoreImpl", Throwable(message).localizedMessage)
        }
    }
}
