/*
 * Keeps a list of callbacks for each event and sends lifecycle, activity-result, login and
 * extra-params events out to them. Each event has a nested listener interface, a
 * register/unregister pair picked by the listener's type, and a dispatch method. All of them share
 * one map from a private event key to that event's list. A list is created the first time
 * something registers for its key and stays in the map even when it becomes empty. Dispatching
 * before any register does nothing, and listeners are called in the order they were added.
 */
package tw.com.pridera.sdk.core.internal

import android.content.Intent

class PrideraSdkListeners {

  /**
   * Each key maps to an ArrayList that holds only listeners of that event's interface; because the
   * value type is star-projected, every read must cast back, and the cast stays valid only because
   * each key is written solely by its matching register overload.
   */
  private val mArrayListMap = HashMap<String, ArrayList<*>>()

  companion object {
    // These strings only pick a slot in mArrayListMap, so two events must never share a value or
    // their lists would merge and the casts would mix listener types.
    private const val ACTIVITY_RESULT = "ActivityResult"
    private const val LOGIN_SUCCESS = "LoginSuccess"
    private const val ACTIVITY_START = "ActivityStart"
    private const val ACTIVITY_STOP = "ActivityStop"
    private const val ACTIVITY_RESUME = "ActivityResume"
    private const val ACTIVITY_PAUSE = "ActivityPause"
    private const val SET_GAME_EXTRA_PARAMS = "SetGameExtraParams"

  }

  /**
   * Every registered listener receives every result, whatever its requestCode, so each listener
   * must pick out its own code.
   */
  interface ActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
  }

  fun register(listener: ActivityResultListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[ACTIVITY_RESULT] as? ArrayList<ActivityResultListener>
    if(list == null) {
      list = ArrayList()
      mArrayListMap[ACTIVITY_RESULT] = list
    }
    // There is no duplicate check, so adding the same listener twice makes it run twice per event,
    // and one unregister removes only one copy.
    list.add(listener)
  }

  fun unregister(listener: ActivityResultListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_RESULT] as? ArrayList<ActivityResultListener>
    // Unregistering a listener that was never added, or before any register for this event, does
    // nothing; an emptied list stays in the map.
    list?.remove(listener)
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_RESULT] as? ArrayList<ActivityResultListener> ?: return
    // The loop walks the live list, so a listener that registers or unregisters for this same
    // event inside its callback can make the iterator throw ConcurrentModificationException.
    for (listener in list) {
      listener.onActivityResult(requestCode, resultCode, data)
    }
  }

  interface ActivityStartListener {
    fun onStart()
  }
  fun register(listener: ActivityStartListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[ACTIVITY_START] as? ArrayList<ActivityStartListener>
    if(list == null) {
      list = ArrayList()
      mArrayListMap[ACTIVITY_START] = list
    }
    list.add(listener)
  }

  fun unregister(listener: ActivityStartListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_START] as? ArrayList<ActivityStartListener>
    list?.remove(listener)
  }

  /**
   * Internal, like every other dispatch method here except the public onActivityResult, so only
   * code in this module can fire the event.
   */
  internal fun onActivityStarted() {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_START] as ArrayList<ActivityStartListener>?
    if (list != null) {
      for (listener in list) {
        listener.onStart()
      }
    }
  }

  interface ActivityStopListener {
    fun onStop()
  }
  fun register(listener: ActivityStopListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[ACTIVITY_STOP] as? ArrayList<ActivityStopListener>
    if(list == null) {
      list = ArrayList()
      mArrayListMap[ACTIVITY_STOP] = list
    }
    list.add(listener)
  }

  fun unregister(listener: ActivityStopListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_STOP] as? ArrayList<ActivityStopListener>
    list?.remove(listener)
  }

  internal fun onActivityStopped() {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_STOP] as? ArrayList<ActivityStopListener>
    if(list != null) {
      for (listener in list) {
        listener.onStop()
      }
    }
  }

  interface ActivityResumeListener {
    fun onResume()
  }
  fun register(listener: ActivityResumeListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[ACTIVITY_RESUME] as ArrayList<ActivityResumeListener>?
    if(list == null) {
      list = ArrayList()
      mArrayListMap[ACTIVITY_RESUME] = list
    }
    list!!.add(listener)
  }

  fun unregister(listener: ActivityResumeListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_RESUME] as? ArrayList<ActivityResumeListener>
    list?.remove(listener)
  }

  internal fun onActivityResumed() {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_RESUME] as? ArrayList<ActivityResumeListener>
    if(list != null) {
      for (listener in list) {
        listener.onResume()
      }
    }
  }

  interface ActivityPauseListener {
    fun onPause()
  }
  fun register(listener: ActivityPauseListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[ACTIVITY_PAUSE] as ArrayList<ActivityPauseListener>?
    if(list == null) {
      list = ArrayList()
      mArrayListMap[ACTIVITY_PAUSE] = list
    }
    list!!.add(listener)
  }

  fun unregister(listener: ActivityPauseListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_PAUSE] as? ArrayList<ActivityPauseListener>
    list?.remove(listener)
  }

  internal fun onActivityPaused() {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[ACTIVITY_PAUSE] as? ArrayList<ActivityPauseListener>
    if(list != null) {
      for (listener in list) {
        listener.onPause()
      }
    }
  }

  interface LoginSuccessListener {
    fun onLoginSuccess()
  }

  fun register(listener: LoginSuccessListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[LOGIN_SUCCESS] as? ArrayList<LoginSuccessListener>
    if(list == null) {
      list = ArrayList()
      mArrayListMap[LOGIN_SUCCESS] = list
    }
    list.add(listener)
  }

  fun unregister(listener: LoginSuccessListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[LOGIN_SUCCESS] as? ArrayList<LoginSuccessListener>
    list?.remove(listener)
  }

  internal fun onLoginSuccess() {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[LOGIN_SUCCESS] as? ArrayList<LoginSuccessListener>
    if(list != null) {
      for (listener in list) {
        listener.onLoginSuccess()
      }
    }
  }

  //***********************  設定參數相關的  ***************************//
  interface SetGameExtraParamsListener {
    /**
     * Like the login event, this carries no arguments; listeners are only told that the event
     * happened.
     */
    fun onSetGameExtraParams()
  }

  fun register(listener: SetGameExtraParamsListener) {
    @Suppress("UNCHECKED_CAST")
    var list = mArrayListMap[SET_GAME_EXTRA_PARAMS] as? ArrayList<SetGameExtraParamsListener>
    if(list == null) {
      list = ArrayList()
      mArrayListMap[SET_GAME_EXTRA_PARAMS] = list
    }
    list.add(listener)
  }

  fun unregister(listener: SetGameExtraParamsListener) {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[SET_GAME_EXTRA_PARAMS] as? ArrayList<SetGameExtraParamsListener>
    list?.remove(listener)
  }

  internal fun onSetGameExtraParams() {
    @Suppress("UNCHECKED_CAST")
    val list = mArrayListMap[SET_GAME_EXTRA_PARAMS] as? ArrayList<SetGameExtraParamsListener>
    if(list != null) {
      for (listener in list) {
        listener.onSetGameExtraParams()
      }
    }
  }
}
