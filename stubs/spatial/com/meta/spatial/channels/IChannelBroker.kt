// Stand-in for the Meta Spatial SDK (channels): the broker interface its service implements.
package com.meta.spatial.channels

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Messenger

data class ChannelId(val uuid: String)

interface IChannelBroker : IInterface {
  fun registerChannel(channelId: ChannelId, messenger: Messenger, typeToken: String)

  fun unregisterChannel(channelId: ChannelId)

  fun lookupChannel(channelId: ChannelId): Messenger?

  fun discoverByType(typeToken: String): List<ChannelId>

  fun discoverByCapability(capability: String): List<ChannelId>

  fun advertiseCapability(channelId: ChannelId, capability: String)

  fun removeCapability(channelId: ChannelId, capability: String)

  /** The in-process binder a service returns; clients in the same process call it directly. */
  abstract class Stub : Binder(), IChannelBroker {
    override fun asBinder(): IBinder = this
  }
}
