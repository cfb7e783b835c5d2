/*
 * Swing check box with three states (FALSE, TRUE, PARTLY) held by wrapping the default button
 * model in an inner decorator. TRUE is selected and not armed, PARTLY is selected and armed, and
 * FALSE is not selected. A mouse press or the SPACE "pressed" action advances the state through
 * nextState. Each change can notify two separate listener kinds, parent and child, kept in the
 * component's listener list. The decorator must be installed before any setState call, because
 * every state read and write goes through m_model.
 */
package com.hs.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ActionMapUIResource;

/**
 * 三态开关
 */
public class TristateCheckBox extends JCheckBox {

	private static final long serialVersionUID = 1L;

	/**
	 * The decorator installed as this button's model; the constructor assigns it after the super
	 * call, and the handlers that use it only run later on user input.
	 */
	final TristateDecorator m_model;

	// Parent事件
	protected transient ChangeEvent m_parentChangeEvent;
	// Child事件
	protected transient ChangeEvent m_childChangeEvent;

	/**
	 * 构造
	 * 
	 * @param text
	 * @param icon
	 * @param inititalState
	 */
	public TristateCheckBox(String text, Icon icon,
			ThreeStateBoolean inititalState) {
		super(text, icon);
		// Goes through super because this class's own addMouseListener discards everything; state
		// changes on press, not on click.
		super.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent mouseEvent) {
				TristateCheckBox.this.grabFocus();
				m_model.nextState();
			}
		});

		// This listener allows this check box to respond to SPACE.
		ActionMap actionMap = new ActionMapUIResource();
		// Replaces the UI "pressed" action so SPACE advances the three-state cycle instead of
		// arming the plain model.
		actionMap.put("pressed", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent actionEvent) {
				grabFocus();
				m_model.nextState();
			}
		});
		// Putting null removes the "released" binding from this map, so releasing SPACE does
		// nothing instead of clicking the button.
		actionMap.put("released", null);
		SwingUtilities.replaceUIActionMap(this, actionMap);
		// Wraps the model that the JCheckBox constructor created; that model still holds all the
		// real flags.
		m_model = new TristateDecorator(getModel());
		setModel(m_model);
		// Fires parent and child events, but a fresh component has no such listeners yet, so
		// nobody is notified here.
		setState(inititalState);
	}

	public TristateCheckBox(String text, ThreeStateBoolean inititalState) {
		this(text, null, inititalState);
	}

	public TristateCheckBox(String text) {
		this(text, ThreeStateBoolean.PARTLY);
	}

	public TristateCheckBox() {
		this(null);
	}

	/**
	 * Discards every mouse listener, including the one the look and feel registers while the
	 * button is built. Only the press handler added in the constructor can change the state.
	 */
	@Override
	public void addMouseListener(MouseListener mouseListener) {
	}

	/**
	 * 增加Parent监听器
	 * 
	 * @param listener
	 */
	public void addParentChangeListener(ParentChangeListener listener) {
		listenerList.add(ParentChangeListener.class, listener);
	}

	/**
	 * 增加Child监听器
	 * 
	 * @param listener
	 */
	public void addChildChangeListener(ChildChangeListener listener) {
		listenerList.add(ChildChangeListener.class, listener);
	}

	/**
	 * 移除Parent监听器
	 * 
	 * @param listener
	 */
	public void removeParentChangeListener(ParentChangeListener listener) {
		listenerList.remove(ParentChangeListener.class, listener);
	}

	/**
	 * 移除Child监听器
	 * 
	 * @param listener
	 */
	public void removeChildChangeListener(ChildChangeListener listener) {
		listenerList.remove(ChildChangeListener.class, listener);
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(ThreeStateBoolean state) {
		m_model.setState(state, true, true);
	}

	/**
	 * 设置状态<br>
	 * 可选择是否发送Parent/Child事件
	 * 
	 * @param state
	 * @param fireParentEvent
	 * @param fireChildEvent
	 */
	public void setState(ThreeStateBoolean state, boolean fireParentEvent,
			boolean fireChildEvent) {
		m_model.setState(state, fireParentEvent, fireChildEvent);
	}

	/**
	 * 获取状态
	 * 
	 * @return
	 */
	public ThreeStateBoolean getState() {
		return m_model.getState();
	}

	/**
	 * Routes plain selection through the three-state logic; true gives TRUE, never PARTLY, and the
	 * armed flag is cleared.
	 */
	@Override
	public void setSelected(boolean bool) {
		if(bool){
			setState(ThreeStateBoolean.TRUE);
		}else{
			setState(ThreeStateBoolean.FALSE);
		}
	}

	/**
	 * The listener list holds (class, listener) pairs, so stepping by two from the end calls the
	 * item listeners last-registered first.
	 */
	@Override
	protected void fireItemStateChanged(ItemEvent event) {
		Object listeners[] = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ItemListener.class) {
				((ItemListener) listeners[i + 1]).itemStateChanged(event);
			}
		}
	}

	/**
	 * Change the appearance of the check box.
	 */
	private class TristateDecorator implements ButtonModel {

		/**
		 * Wrapped model that holds every flag; the decorator only reinterprets them.
		 */
		private final ButtonModel m_other;

		TristateDecorator(ButtonModel other) {
			m_other = other;
		}

		/**
		 * No one may change the armed status except us.
		 * 
		 * @param bool
		 *            boolean
		 */
		public void setArmed(boolean bool) {
		}

		/**
		 * Set the model to the adjusted state.
		 * 
		 * @param state
		 * @param fireParentEvent
		 * @param fireChildEvent
		 */
		void setState(ThreeStateBoolean state, boolean fireParentEvent,
				boolean fireChildEvent) {
			// FALSE and TRUE clear armed; any other value, including null, falls to the PARTLY
			// branch. Armed is set on m_other because the decorator's setArmed ignores calls.
			// Selection is applied last, so listeners fired inside setSelected already see the new
			// armed flag. Example: PARTLY sets armed, pressed and selected all true, and getState
			// then returns PARTLY.
			if (state == ThreeStateBoolean.FALSE) {
				m_other.setArmed(false);
				setPressed(false);
				setSelected(false, fireParentEvent, fireChildEvent);
			} else if (state == ThreeStateBoolean.TRUE) {
				m_other.setArmed(false);
				setPressed(false);
				setSelected(true, fireParentEvent, fireChildEvent);
			} else {
				m_other.setArmed(true);
				setPressed(true);
				setSelected(true, fireParentEvent, fireChildEvent);
			}
		}

		/**
		 * Return the state depending on the armed and selection state of the
		 * other model.
		 * 
		 * @return
		 */
		ThreeStateBoolean getState() {
			// Not selected means FALSE whatever the armed flag is.
			if (isSelected() && !isArmed()) {
				// Normal check
				return ThreeStateBoolean.TRUE;
			} else if (isSelected() && isArmed()) {
				// Gray check
				return ThreeStateBoolean.PARTLY;
			} else {
				// Unchecked
				return ThreeStateBoolean.FALSE;
			}
		}

		/** Rotate the state. */
		void nextState() {
			// PARTLY goes to TRUE, so user input never returns to PARTLY. Every step fires both
			// parent and child events.
			ThreeStateBoolean startState = getState();
			// FALSE --> TRUE
			if (startState == ThreeStateBoolean.FALSE) {
				setState(ThreeStateBoolean.TRUE, true, true);
			}
			// TRUE --> FALSE
			else if (startState == ThreeStateBoolean.TRUE) {
				setState(ThreeStateBoolean.FALSE, true, true);
			}
			// PARTLY --> TRUE
			else if (startState == ThreeStateBoolean.PARTLY) {
				setState(ThreeStateBoolean.TRUE, true, true);
			}
		}

		/**
		 * We disable focusing on the component when it is not enabled.
		 * 
		 * @param bool
		 *            boolean
		 */
		public void setEnabled(boolean bool) {
			// Ties focusability to enabled, so a disabled box can't take keyboard focus.
			TristateCheckBox.this.setFocusable(bool);
			m_other.setEnabled(bool);
		}

		/**
		 * All these methods simply delegate to the "other" model that is doing
		 * all the work for us.
		 */

		public boolean isArmed() {
			return m_other.isArmed();
		}

		public boolean isSelected() {
			return m_other.isSelected();
		}

		public boolean isEnabled() {
			return m_other.isEnabled();
		}

		public boolean isPressed() {
			return m_other.isPressed();
		}

		public boolean isRollover() {
			return m_other.isRollover();
		}

		/**
		 * Unlike setState, leaves the armed flag as it is, so selecting while armed reads back as
		 * PARTLY.
		 */
		public void setSelected(boolean selected) {
			setSelected(selected, true, true);
		}
		
		/**
		 * 设置选中状态
		 * 
		 * @param selected
		 * @param fireParentEvent
		 * @param fireChildEvent
		 */
		public void setSelected(boolean selected, boolean fireParentEvent,
				boolean fireChildEvent) {
			// Events fire after the wrapped model is updated, parent before child, and fire even
			// when the value did not change.
			m_other.setSelected(selected);
			if (fireParentEvent)
				fireParentStateChanged();
			if (fireChildEvent)
				fireChildStateChanged();
		}

		/**
		 * 触发Parent Change事件
		 */
		protected void fireParentStateChanged() {
			// Listeners run in reverse order of registration. One ChangeEvent is created on first
			// use and reused for every parent notification; being transient, it is rebuilt after
			// deserialization.
			Object listeners[] = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ParentChangeListener.class) {
					if (m_parentChangeEvent == null)
						m_parentChangeEvent = new ChangeEvent(TristateCheckBox.this);
					((ParentChangeListener) listeners[i + 1])
							.stateChanged(m_parentChangeEvent);
				}
			}
		}

		/**
		 * 触发Child Change事件
		 */
		protected void fireChildStateChanged() {
			// Same scheme as the parent event, with its own cached event object.
			Object listeners[] = listenerList.getListenerList();
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == ChildChangeListener.class) {
					if (m_childChangeEvent == null)
						m_childChangeEvent = new ChangeEvent(TristateCheckBox.this);
					((ChildChangeListener) listeners[i + 1])
							.stateChanged(m_childChangeEvent);
				}
			}
		}

		/**
		 * Pressed mirrors armed in setState, so a PARTLY box also shows as pressed.
		 */
		public void setPressed(boolean pressed) {
			m_other.setPressed(pressed);
		}

		public void setRollover(boolean rollover) {
			m_other.setRollover(rollover);
		}

		public void setMnemonic(int mnemonic) {
			m_other.setMnemonic(mnemonic);
		}

		public int getMnemonic() {
			return m_other.getMnemonic();
		}

		public void setActionCommand(String actionCommand) {
			m_other.setActionCommand(actionCommand);
		}

		public String getActionCommand() {
			return m_other.getActionCommand();
		}

		public void setGroup(ButtonGroup group) {
			m_other.setGroup(group);
		}

		public void addActionListener(ActionListener listener) {
			m_other.addActionListener(listener);
		}

		public void removeActionListener(ActionListener listener) {
			m_other.removeActionListener(listener);
		}

		public void addItemListener(ItemListener listener) {
			m_other.addItemListener(listener);
		}

		public void removeItemListener(ItemListener listener) {
			m_other.removeItemListener(listener);
		}

		public void addChangeListener(ChangeListener listener) {
			m_other.addChangeListener(listener);
		}

		public void removeChangeListener(ChangeListener listener) {
			m_other.removeChangeListener(listener);
		}

		public Object[] getSelectedObjects() {
			return m_other.getSelectedObjects();
		}
	}
}
