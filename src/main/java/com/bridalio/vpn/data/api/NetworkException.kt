package com.bridalio.vpn.data.api

/** Wraps a lower-level failure, reusing its message. */
class NetworkException(cause: Throwable) :
    AppError(cause.message.orEmpty(), cause)
