package app.util

import r4.b0_2
import r4.e0_2
import r4.e_2

fun e0_2.addProgressResponseListener(progressListener: ProgressListener): e0_2 {
    return this.A().apply {
            l(
                    object : b0_2 {
                        override fun a(chain: b0_2.a_2): e_2 {
                            var response = chain.a(chain.c())
                            // Only responses where m() is non-null get a ProgressResponseBody.
                            // Other responses are returned unchanged, and the listener is never
                            // called for them.
                            if (response.m() != null) {
                                response = response.E()
                                        .g(
                                                ProgressResponseBody(
                                                        response.m()!!,
                                                        progressListener
                                                )
                                        )
                                        .k()
                            }
                            return response
                        }
                    }
            )
    }.i()
}
