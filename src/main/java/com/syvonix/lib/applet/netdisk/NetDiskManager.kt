/*
 * Uploads a local file to the net disk through the applet store API, sending it either in one
 * request or as a chain of fixed-size slices. uploadFile creates a random originId, which every
 * request of that upload carries. It then works out how many slices the configured slice size
 * gives and picks a path. On the sliced path each slice is read from disk and sent with its
 * 1-based index and the total count. The next slice is sent only after the previous one succeeds,
 * so slices go strictly in order, and any failure ends the chain with a single onError call.
 */
package com.syvonix.lib.applet.netdisk

import applet.store.api.createAppletStoreApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.getResponseError
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.min

class NetDiskManager private constructor() {

    companion object {
        /**
         * 1048576 is 1024 × 1024 bytes, one MiB per slice.
         */
        const val UPLOAD_SLICE_SIZE_DEFAULT = 1048576

        @JvmStatic
        val instance: NetDiskManager by lazy {
            NetDiskManager()
        }
    }

    /**
     * 计算文件分片份数
     */
    private fun calculationSliceCount(length: Long, sliceSize: Int): Int {
        // Rounds up, so a partial tail still counts as a slice: 2,500,000 bytes with
        // 1,048,576-byte slices gives 2.38, which becomes 3.
        return BigDecimal(length).divide(BigDecimal(sliceSize), 0, BigDecimal.ROUND_UP).toInt()
    }

    private fun Long.toIntSafety(): Int {
        // Clamps lengths above Int.MAX_VALUE so they can be compared with an Int slice size.
        return if (this <= Int.MAX_VALUE) toInt() else Int.MAX_VALUE
    }

    private fun uploadFileUsingOnePiece(
            config: FinStoreConfig,
            originId: String,
            file: File,
            onSuccess: (NetDiskUploadResponse) -> Unit,
            onError: (String) -> Unit
    ) {
        // The whole store config travels as a JSON string argument of the upload call.
        val configJson = gSon.toJson(config)
        val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        // Slice count 1 and index 1 mark the file as a single complete piece.
        createAppletStoreApi()
                .uploadFile(
                        configJson,
                        1,
                        1,
                        originId,
                        file = filePart
                ).enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
                    override fun onResponse(
                            call: Call<ApiResponse<NetDiskUploadResponse>>,
                            response: Response<ApiResponse<NetDiskUploadResponse>>
                    ) {
                        if (response.isSuccessful) {
                            val apiResponse = response.body() as ApiResponse<NetDiskUploadResponse>
                            val data = apiResponse.data
                            // Success needs both an ok status and non-null data; otherwise the
                            // server's errMsg is reported.
                            if (apiResponse.isOk() && data != null) {
                                onSuccess(data)
                            } else {
                                onError(apiResponse.errMsg)
                            }
                        } else {
                            FinAppTrace.d(
                                    "RestUtil", "response is not successful:$response")
                            // The error body is read once into a string, because the parsed error
                            // and the fallback both need it.
                            val errorBody = response.errorBody()?.string()
                            val error = getResponseError(errorBody)?.error
                                    ?.let {
                                        // A blank parsed error falls back to the raw error body
                                        // text.
                                        if (it.isBlank()) errorBody else it
                                    } ?: errorBody
                            // Wrapping the text in a Throwable just yields it as the message; a
                            // null message becomes the fixed fallback text.
                            onError(Throwable(error).localizedMessage ?: "Unexpected exception")
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        onError(t.localizedMessage ?: "Unexpected exception")
                    }
                })
    }

    private fun uploadFileUsingSlice(
            finStoreConfig: FinStoreConfig,
            sliceCount: Int,
            sliceSize: Int,
            index: Int,
            originId: String,
            file: File,
            onSuccess: (NetDiskUploadResponse) -> Unit,
            onError: (String) -> Unit
    ) {
        val fileLength = file.length()
        // Index is 1-based: slice 3 of 1,048,576-byte slices starts at byte 2,097,152.
        val offset = (index - 1).toLong() * sliceSize
        val fileInputStream = FileInputStream(file)
        // The last slice is shorter: for a 2,500,000-byte file, slice 3 gets min(402,848,
        // 1,048,576) = 402,848 bytes.
        val buffer = ByteArray(min((fileLength - offset).toIntSafety(), sliceSize))
        fileInputStream.skip(offset)
        fileInputStream.read(buffer)
        fileInputStream.close()

        val configJson = gSon.toJson(finStoreConfig)
        val requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), buffer)
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestBody)
        createAppletStoreApi().uploadFile(configJson, sliceCount, index, originId, file = filePart)
                .enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
                    override fun onResponse(
                            call: Call<ApiResponse<NetDiskUploadResponse>>,
                            response: Response<ApiResponse<NetDiskUploadResponse>>
                    ) {
                        if (response.isSuccessful) {
                            val apiResponse = response.body() as ApiResponse<NetDiskUploadResponse>
                            val data = apiResponse.data
                            if (apiResponse.isOk() && data != null) {
                                // Each success triggers the next slice from this callback, so the
                                // upload proceeds as a sequential chain, not in parallel.
                                if (index < sliceCount) {
                                    uploadFileUsingSlice(
                                            finStoreConfig,
                                            sliceCount,
                                            sliceSize,
                                            index + 1,
                                            originId,
                                            file,
                                            onSuccess,
                                            onError
                                    )
                                } else {
                                    // Only the final slice's response data reaches onSuccess;
                                    // earlier slices' data is dropped.
                                    onSuccess(data)
                                }
                            } else {
                                onError(apiResponse.errMsg)
                            }
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            // Same error-message derivation as the one-piece upload.
                            val errorBody = response.errorBody()?.string()
                            val error = getResponseError(errorBody)?.error
                                    ?.let {
                                        if (it.isBlank()) errorBody else it
                                    } ?: errorBody
                            onError(Throwable(error).localizedMessage ?: "Unexpected exception")
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        onError(t.localizedMessage ?: "Unexpected exception")
                    }
                })
    }

    fun uploadFile(finStoreConfig: FinStoreConfig, file: File, onSuccess: (NetDiskUploadResponse) -> Unit, onError: (String) -> Unit) {
        // A fresh UUID per call lets the server group all slices of this one upload.
        val originId = UUID.randomUUID().toString()
        val fileLength = file.length()
        val sliceSize = finStoreConfig.netDiskUploadSliceSize
        val sliceCount = calculationSliceCount(fileLength, sliceSize)
        // An empty file gives 0 slices and, like a file no bigger than one slice, goes through the
        // single-request path.
        if (sliceCount <= 1) {
            uploadFileUsingOnePiece(finStoreConfig, originId, file, onSuccess, onError)
        } else {
            // The chain starts at index 1, matching the 1-based offset arithmetic.
            uploadFileUsingSlice(finStoreConfig, sliceCount, sliceSize, 1, originId, file, onSuccess, onError)
        }
    }

}
