package com.tallezo.velrenor.gbk;

import gateway.Assignment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Gradebook constants.
 */
public class Constants
{
  /** The assignment modes whose results the gradebook counts (those PopulateModeList offers). */
  public static final Collection<Assignment.Mode> GRADEBOOK_MODE_LIST = Collections.unmodifiableList(Arrays.asList(
      Assignment.Mode.PROCTORED, Assignment.Mode.UNPROCTORED, Assignment.Mode.MASTERY));
}
