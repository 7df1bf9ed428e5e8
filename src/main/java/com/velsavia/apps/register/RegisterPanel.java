package com.velsavia.apps.register;

import javax.swing.JPanel;

/**
 * The base class for panels in the register application.
 */
abstract public class RegisterPanel
	extends JPanel
{

} // abstract class RegisterPanel
