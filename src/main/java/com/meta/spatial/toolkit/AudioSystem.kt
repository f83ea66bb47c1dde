package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneAudioAsset

/**
 * The [AudioSystem] is responsible for managing the playback of audio. It watches for any changes to the [Audio]
 * component, starts playing audio as needed and forwards changes to the pitch and volume to the scene.
 *
 * Only entities that also have a [Transform] are played.
 */
class AudioSystem : SystemBase() {
  // Keep track of the currently playing sound information from last frame so we can tell when it changes
  private val audioInfo_ = HashMap<String, Uri>()
  /**
   * These four maps share one key set. An entry exists in the others only while audioInfo_ holds
   * that id, so audioInfo_ alone decides whether a sound is tracked.
   */
  private val audioVolume_ = HashMap<String, Float>()
  private val audioPitch_ = HashMap<String, Float>()
  private val audioLooping_ = HashMap<String, Boolean>()

  /**
   * The same entity id always yields the same channel name, so stopSound on it silences whatever
   * this system last played for that entity.
   */
  private fun channelForId(entityId: String) = "audio_ent_${entityId}"

  private fun channelForEntity(entity: Entity) = channelForId(entity.id.toString())

  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri =
      if (value.scheme != null) {
        value
      } else {
        // It's a relative uri, so it's relative to the base
        Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
      }

  override fun execute() {
    Query.where { changed(Audio.id) }
        .eval()
        .forEach { entity ->
          val audio = entity.getComponent<Audio>()
          val entityId = entity.id.toString()
          // If the audio has been stopped, remove the cache entry and stop the sound
          if (audio.playbackState == AudioPlaybackState.PAUSED) {
            // A paused entity that was never played, or is already stopped, leaves the caches and
            // scene untouched.
            if (audioInfo_.remove(entityId) != null) {
              audioVolume_.remove(entityId)
              audioPitch_.remove(entityId)
              audioLooping_.remove(entityId)
              scene.stopSound(channelForEntity(entity))
            }
            return@forEach
          }

          val transformComponentTypeId =
              requireNotNull(EntityContext.getComponentManager()).typeID(Transform::class)
          // Without a Transform nothing is cached, so playback is retried only on the next Audio
          // change.
          val transform = entity.tryGetComponent<Transform>(transformComponentTypeId) ?: return@forEach
          val newAudioInfo = audio.audio
          // On first sight the cached lookups are null, so this is true, but the clip check below
          // still fails and playback starts.
          val isDirty =
              (audioVolume_[entityId] != audio.volume || audioPitch_[entityId] != audio.pitch)

          // Only volume or pitch differ, so they are applied in place. An unchanged clip, looping
          // flag, volume and pitch falls through and restarts the sound.
          if (audioInfo_[entityId] == newAudioInfo &&
              audioLooping_[entityId] == audio.looping &&
              isDirty) {
            // update volume/pitch without restarting audio
            if (audioVolume_[entityId] != audio.volume) {
              audioVolume_[entityId] = audio.volume

              scene.setSoundVolume(channelForEntity(entity), audio.volume)
            }
            if (audioPitch_[entityId] != audio.pitch) {
              audioPitch_[entityId] = audio.pitch

              scene.setSoundPitch(channelForEntity(entity), audio.pitch)
            }
            return@forEach
          }
          Log.i("Audio", "Playing sound $newAudioInfo")
          if (audioInfo_.containsKey(entityId)) {
            // stop the previous sound on this channel before playing again
            scene.stopSound(channelForEntity(entity))
          }

          audioInfo_[entityId] = newAudioInfo
          audioVolume_[entityId] = audio.volume
          audioPitch_[entityId] = audio.pitch
          audioLooping_[entityId] = audio.looping

          val resolvedUri = LocalizedAssetResolver.resolve(newAudioInfo)

          val sceneAudio = SceneAudioAsset.loadLocalFile(resolvedUri.toString())
          if (!sceneAudio.canBeSpatialized) {
            Log.w(
                "Audio",
                "Audio asset $newAudioInfo on entity $entityId is not mono, so it cannot be spatialized. It will play unpositioned and will not follow the entity's Transform. Use a single-channel clip for positional audio.",
            )
          }

          scene.playSound(
              sceneAudio,
              entity,
              audio.volume,
              channelForEntity(entity),
              audio.looping,
          )
          // playSound takes no pitch, so a pitch other than 1 is applied straight after it.
          if (audio.pitch != 1f) {
            scene.setSoundPitch(channelForEntity(entity), audio.pitch)
          }
        }
  }

  override fun delete(entity: Entity) {
    val entityId = entity.id.toString()
    if (audioInfo_.remove(entityId) != null) {
      audioVolume_.remove(entityId)
      audioPitch_.remove(entityId)
      audioLooping_.remove(entityId)
      scene.stopSound(channelForEntity(entity))
    }
  }

  override fun destroy() {
    // In case we're removed from the system before all the audio has been stopped
    for (entityId in audioInfo_.keys) {
      // Only the id string is stored here, so the channel is built from it directly.
      scene.stopSound(channelForId(entityId))
    }
    // Cleared after the loop, since removing keys while iterating them throws
    // ConcurrentModificationException.
    audioInfo_.clear()
    audioVolume_.clear()
    audioPitch_.clear()
    audioLooping_.clear()
    super.destroy()
  }
}
