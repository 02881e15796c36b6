package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime

/** Delivers the exts created on protocol to the listeners registered for endpoint while lifetime lives. */
class ProtocolExtListenerManager(lifetime: Lifetime, appSession: ClientAppSession, protocol: Protocol, endpoint: String)
    : ProtocolExtListenerManagerBase(lifetime, appSession, protocol, endpoint)
