package com.ixmelix.ui.scene;

import com.ixmelix.ui.EditSceneMembership;

/**
 * The scenes a keypad button is assigned to; EditKeypadButton opens it for keypads, with the same
 * extras as EditSceneMembership, which does the work.
 */
public class EditSceneAssignment extends EditSceneMembership {
}
