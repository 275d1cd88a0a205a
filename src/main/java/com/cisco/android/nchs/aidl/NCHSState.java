package com.cisco.android.nchs.aidl;

/**
 * Overall state of a native component, as it reports it. The ordinal is what a component sends
 * over IPC (UPDATE_COMPONENT_STATE) and what parcels carry, so the order is part of the contract.
 */
public enum NCHSState
{
  IDLE,
  ACTIVE,
  ATTENTION,
  ERROR,
  TRANSITION,
  PAUSED;

  /** From least to most important: the state shown when components disagree. */
  private static final NCHSState[] IMPORTANCE = { IDLE, PAUSED, ACTIVE, TRANSITION, ATTENTION, ERROR };

  private int importance()
  {
    for (int i = 0; i < IMPORTANCE.length; i++)
    {
      if (IMPORTANCE[i] == this)
      {
        return i;
      }
    }
    return 0;
  }

  /**
   * The most important of the given states (an error outweighs everything); IDLE for none.
   */
  public static NCHSState getMostImportantState(NCHSState[] states)
  {
    NCHSState most = IDLE;
    for (NCHSState state : states)
    {
      if (null != state && state.importance() > most.importance())
      {
        most = state;
      }
    }
    return most;
  }
}
