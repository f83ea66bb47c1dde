package com.meta.spatial.channels

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Service for channel registry and discovery.
 *
 * Maintains the registry of active channels. Endpoints register their channels with the broker
 * and discover peers through it.
 *
 * Architecture:
 * - Each endpoint connects via bindService with IChannelBroker interface
 * - Registry maintains channel ID -> Messenger mapping
 * - Death recipients clean up when endpoints crash
 *
 * Usage:
 * ```
 * // Bind to broker service
 * val intent = Intent(context, ChannelBrokerService::class.java)
 * context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
 *
 * // Get broker interface in onServiceConnected
 * val broker = IChannelBroker.Stub.asInterface(service)
 *
 * // Register channel with type token
 * broker.registerChannel(channelId, messenger, "com.example.AudioConfig")
 * ```
 */
class ChannelBrokerService : Service() {

    private val registry = ChannelRegistry()
    private val binder = BrokerBinder(registry)

    /**
     * Every client gets the same binder, so all endpoints share one registry.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "Client binding to ChannelBrokerService")
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(TAG, "Client unbinding from ChannelBrokerService")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        registry.clear()
        super.onDestroy()
    }

    /** Represents a registered channel binding */
    private data class ChannelBinding(
        val channelId: ChannelId,
        val messenger: Messenger,
        val typeToken: String,
        val capabilities: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    )

    /** Thread-safe registry for channel management */
    private class ChannelRegistry {
        // ConcurrentHashMap for thread-safe channel storage
        val channels = ConcurrentHashMap<String, ChannelBinding>()

        // Death recipients for cleanup on binder death, one per binder for all of its channels
        val deathRecipients = ConcurrentHashMap<IBinder, IBinder.DeathRecipient>()

        fun clear() {
            Log.d(TAG, "ChannelBrokerService destroyed, cleaning up ${channels.size} channels")

            // Unlink all death recipients
            for ((binder, recipient) in deathRecipients) {
                // Unlink failures are ignored so one bad binder cannot stop the rest of the
                // cleanup.
                try {
                    binder.unlinkToDeath(recipient, 0)
                } catch (e: Exception) {
                    // Ignore - binder may already be dead
                }
            }
            deathRecipients.clear()
            channels.clear()
        }

        fun handleBinderDeath(
            binder: IBinder,
            channelId: ChannelId,
        ) {
            Log.d(TAG, "Binder died for channel: ${channelId.uuid}")
            // Only the channels still bound to this binder go; one registered again from another
            // endpoint stays.
            channels.values.removeIf { it.messenger.binder == binder }
            deathRecipients.remove(binder)
        }
    }

    /** Broker binder implementation that maintains the channel registry */
    private class BrokerBinder(
        private val registry: ChannelRegistry,
    ) : IChannelBroker.Stub() {

        override fun registerChannel(
            channelId: ChannelId,
            messenger: Messenger,
            typeToken: String,
        ) {
            Log.d(TAG, "Registering channel: ${channelId.uuid} (type: $typeToken)")

            val binding = ChannelBinding(channelId, messenger, typeToken)
            // Registering an existing uuid replaces its binding, so the new entry starts with no
            // capabilities.
            registry.channels[channelId.uuid] = binding

            // Set up death recipient to clean up when binder dies
            val binder = messenger.binder ?: return
            // A binder that already has a recipient is covered: its death removes all its channels.
            if (registry.deathRecipients.containsKey(binder)) return
            // The callback captures this binder, so a death removes its registry entries and the
            // stored recipient.
            val recipient =
                IBinder.DeathRecipient {
                    registry.handleBinderDeath(binder, channelId)
                }
            try {
                binder.linkToDeath(recipient, 0)
                // The recipient is stored only after linkToDeath succeeds. If linking throws, the
                // channel stays registered but has no death cleanup.
                registry.deathRecipients[binder] = recipient
            } catch (e: Exception) {
                Log.w(TAG, "Failed to link death recipient for channel: ${channelId.uuid}", e)
            }
        }

        override fun unregisterChannel(channelId: ChannelId) {
            Log.d(TAG, "Unregistering channel: ${channelId.uuid}")
            // An unknown ID gives null here, and the method then returns with nothing to unlink.
            val binding = registry.channels.remove(channelId.uuid)

            // Unlink death recipient if present
            val messenger = binding?.messenger
            val binder = messenger?.binder ?: return
            // The recipient stays while another channel is still registered with the same binder.
            if (registry.channels.values.any { it.messenger.binder == binder }) return
            // The recipient is taken out of the map before unlinking, so clear() will not try to
            // unlink it again.
            val recipient = registry.deathRecipients.remove(binder)
            if (recipient != null) {
                try {
                    binder.unlinkToDeath(recipient, 0)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

        override fun lookupChannel(channelId: ChannelId): Messenger? {
            val binding = registry.channels[channelId.uuid]
            return binding?.messenger
        }

        override fun discoverByType(typeToken: String): List<ChannelId> {
            // Matching is by exact token string. No match gives an empty list.
            return registry.channels.values
                .filter { it.typeToken == typeToken }
                .map { it.channelId }
        }

        override fun discoverByCapability(capability: String): List<ChannelId> {
            return registry.channels.values
                .filter { it.capabilities.contains(capability) }
                .map { it.channelId }
        }

        override fun advertiseCapability(channelId: ChannelId, capability: String) {
            val binding = registry.channels[channelId.uuid]
            // An unknown channel ID is ignored. Adding a capability twice has no effect, since
            // capabilities is a set.
            binding?.capabilities?.add(capability)
        }

        override fun removeCapability(channelId: ChannelId, capability: String) {
            val binding = registry.channels[channelId.uuid]
            binding?.capabilities?.remove(capability)
        }
    }

    companion object {
        private const val TAG = "ChannelBrokerService"
    }
}
