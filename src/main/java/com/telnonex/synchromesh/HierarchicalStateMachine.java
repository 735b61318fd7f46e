package com.telnonex.synchromesh;

import com.telnonex.logging.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hierarchical state machine whose states are methods invoked by reflection.
 */
abstract class HierarchicalStateMachine
{
    private static final Logger2 log = Logger2.getLogger(HierarchicalStateMachine.class);
	protected abstract StateHandle callMemberFunction(Method stateFunction, StateEvent event, HierarchicalStateMachine stateMachine);
	
	/**
	 * Wraps one state method. A null method is the top state, and parent walks stop there. Two
	 * handles are equal when they wrap the very same Method object.
	 */
	static class StateHandle
	{
		private Method memberFunc;

	    /**
	     * Wraps the first of the given state methods, or no method if none is given.
	     * 
	     * @param initState the state methods; only the first one is used
	     */
		public StateHandle( Method... initState)
		{
	        // new StateHandle() therefore wraps no method. It is used both as "top" and as "event
	        // handled".
	        if ( initState != null && initState.length != 0)
	        	memberFunc = initState[0];
			else
				memberFunc = null;
		}

		public StateHandle(StateHandle initState)
		{
			memberFunc = initState.memberFunc;
		}

		/**
		 * Invokes the wrapped state method on the given machine with the given event.
		 * @param hsm the machine the state method belongs to
		 * @param e the event passed to the state method
		 * @return the handle returned by the state method, or an empty handle
		 *         if there is no method
		 */
		public StateHandle execute(HierarchicalStateMachine hsm, StateEvent e)
		{
			StateHandle result, ret;
			// A fresh handle is returned, so callers never alias a state method's return value. A
			// reflection failure is logged and rethrown as an unchecked exception.
			result = new StateHandle();

			try
			{
				if (memberFunc == null)
				{
					ret = result;
				}
				else
				{
					// A state method must return a StateHandle. Returning null throws
					// NullPointerException inside assignFrom, and that exception is not caught
					// here.
					result.assignFrom((StateHandle) memberFunc.invoke( hsm, e));
					ret = result;
				}
			}
			catch (IllegalAccessException e1)
			{
				log.error( "HSMBase.StateHandler.execute got exception", e1);
				throw new RuntimeException(e1);
			}
			catch (InvocationTargetException e1)
			{
				log.error( "HSMBase.StateHandler.execute got exception", e1);
				throw new RuntimeException(e1);
			}
			return ret;
		}

		public final boolean isNotNull()
		{
			return memberFunc != null;
		}

		@Override
		public boolean equals(Object o)
		{
			if ( this == o)
				return true;
			if ( o == null)
				return false;
			if ( o instanceof StateHandle)
				return memberFunc == ((StateHandle)o).memberFunc;
			if ( o instanceof Method)
				return memberFunc == (Method) o;
			return false;
		}

		public Method getMethod()
		{
			return memberFunc;
		}

		public StateHandle assignFrom(Method other)
		{
			memberFunc = other;
			return this;
		}
		public StateHandle assignFrom(StateHandle other)
		{
			memberFunc = other.memberFunc;
			return this;
		}

		/**
		 * Returns the name of the state method, or S_TOP if there is none.
		 */
		@Override
		public String toString()
		{
			return memberFunc == null
					? "S_TOP"
					: memberFunc.getName()
					;
		}
	};


    /**
     * The top state has no parent and handles nothing, so it returns an empty handle.
     */
    protected StateHandle s_top(StateEvent e)
    {
        return new StateHandle();
    }

    /**
     * The "top" state is synonymous with "null" state.
     */
    static final Method S_TOP;
    /**
     * If s_top cannot be found, S_TOP is null, and assignFrom(S_TOP) then gives an empty handle.
     */
    static
    {
        Method top;
        try
        {
            top = HierarchicalStateMachine.class.getDeclaredMethod("s_top", StateEvent.class);
        }
        catch (NoSuchMethodException e1)
        {
            top = null;
        }
        S_TOP = top;
    }
    
    /**
     * Both names refer to one shared empty handle, so nothing may assignFrom into it. Because
     * equals compares methods, any empty handle equals initTransitioned.
     */
    static final StateHandle eventHandled = new StateHandle();
	static final StateHandle initTransitioned = eventHandled;

    
    /**
     * Internal signals for triggering the ENTRY, EXIT and INIT actions
     * and for asking a state for its parent state.
     */
    static final int SE_ENTRY = 2;
    static final int SE_EXIT = 3;
    static final int SE_INIT = 1;
    /**
     * State methods tell these signals apart from user events by number, so subclass events must
     * start at USER_BASE or higher.
     */
    private static final int SE_ELICIT_PARENT = 4;

    /**
     * First event number available to subclasses.
     */
    static final int USER_BASE = 5;



    static class StateEvent
    {
        int event;
        boolean delayed;
        int delaySecs;
        boolean juggled;
        boolean postponed;
        int juggleCount;
        String juggler;

        String	tag;
        public StateEvent( int event, String tag)
        {
            super();
            this.event = event;
            this.tag = tag;
        }
        
        @Override
		public String toString()
		{
			StringBuilder bob = new StringBuilder();
			bob.append( Hand.eventName( event));
			bob.append( " (");
			bob.append( event);
			bob.append( ") (");
			bob.append( tag);
			bob.append( ")");
			// Flags are J for juggled, P for postponed and D followed by delaySecs. For example,
			// juggled with a 5 s delay prints " (JD5)".
			if (juggled || delayed || postponed)
			{
				bob.append(" (");
				if (juggled)
					bob.append( 'J');
				if (postponed)
					bob.append( 'P');
				if (delayed)
				{
					bob.append( 'D');
					bob.append( delaySecs);
				}
				bob.append(")");
			}
			return bob.toString();
		}
		public String detailsString()
		{
			StringBuilder bob = new StringBuilder();
			bob.append( tag);
			if (juggled || delayed || postponed)
			{
				bob.append(" (");
				if (juggled)
					bob.append( 'J');
				if (postponed)
					bob.append( 'P');
				if (delayed)
				{
					bob.append( 'D');
					bob.append( delaySecs);
				}
				bob.append(")");
			}
			return bob.toString();
		}
    };

    final StateHandle currentState = new StateHandle();
    /**
     * During dispatch this is the state whose method is running, so a transition started from a
     * handler exits up to that state.
     */
    private final StateHandle originState = new StateHandle(); // possibly save from superstate
    private final StateHandle initialState = new StateHandle(); // save initial state
    private String clientObjectName;


    /**
     * The machine starts at the top state. m is remembered so that smTerm can restore originState
     * to it.
     */
    HierarchicalStateMachine( StateHandle m)
    {
    	currentState.assignFrom(S_TOP);
    	originState.assignFrom(m);
    	initialState.assignFrom(m);
    }


    /**
     * Used to initialize the machine being driven by the hsm.
     * @param target the state handle to initialize it to.
     */
    void initialXitionTo( StateHandle target )
    {
        currentState.assignFrom(target);
    }


    void xitionTo( StateHandle target )
    {
        // path[0] is a sentinel and slots 1..6 hold the target and its ancestors up to the top
        // state. Unless the source is one of them, a target more than five levels below the top
        // throws ArrayIndexOutOfBoundsException.
        StateHandle[] path = new StateHandle[7];
        int depth = 0;
        int ip = 0;
        boolean done = false;

        // This local shadows the field, which changes only once the entry path is done.
        StateHandle currentState = new StateHandle();
        StateHandle mysrc = new StateHandle();
        StateHandle mytarget = new StateHandle();

        currentState.assignFrom(this.currentState);
        // Assumes originState is currentState or one of its ancestors. An exit handler that
        // returns a state redirects the walk; an empty return moves to the parent.
        for ( ; !currentState.equals(originState); )
        { /* exit until we get to origin state */
        	StateHandle newState = new StateHandle(currentState.execute( this, new StateEvent( SE_EXIT, "xitionTo")));
            if (newState.isNotNull())
            { // exit event handled?
            	currentState.assignFrom(newState);
            }
            else
            { // find superstate handler
            	newState.assignFrom(currentState.execute( this, new StateEvent( SE_ELICIT_PARENT, "xitionTo")));
            	currentState.assignFrom(newState);
            }
        }

        path[0] = null; // sentinel
        path[1] = new StateHandle(target);

        if (originState.equals(target))
        { /* plain transition in the same state? */
        	originState.execute(this, new StateEvent( SE_EXIT, "xitionTo"));
            done = true;
        }

        if (!done)
        {
        	mytarget.assignFrom(target.execute( this, new StateEvent( SE_ELICIT_PARENT, "xitionTo")));
            if (originState.equals(mytarget))
            { /* (a) source is the parent of target */
                done = true;
            }
        }
        if (!done)
        {
        	mysrc.assignFrom(originState.execute(this, new StateEvent( SE_ELICIT_PARENT, "xitionTo")));
            if (mysrc.equals(mytarget))
            { /* (b) source and target have the same parent */
            	originState.execute( this, new StateEvent( SE_EXIT, "xitionTo"));
                done = true;
            }
        }
        // This else also runs when an earlier case already set done, which makes the target get
        // entered for self-transitions and cases (a) and (b). Case (c) leaves ip at 0, so nothing
        // is entered.
        if (!done && mysrc.equals(target))
        { /* (c) target is the parent of source, nothing to enter */
        	originState.execute(this, new StateEvent( SE_EXIT, "xitionTo"));
            done = true;
        }
        else
        {
            ip = 1; // the target itself has to be entered
        }
        /* find superstates of target */
        if (!done)
        {
            path[++ip] = new StateHandle(mytarget);
    		currentState.assignFrom(mytarget.execute( this, new StateEvent( SE_ELICIT_PARENT, "xitionTo")));
    		while (currentState.isNotNull())
    		{
		    	if (originState.equals(currentState))
		    	{ /* (d) source is an ancestor of target */
		    		done = true;
		    		break;
		    	}
		    	path[++ip] = new StateHandle(currentState);
		    	currentState.assignFrom(currentState.execute( this, new StateEvent( SE_ELICIT_PARENT, "xitionTo")));
		    }
            if (!done)
            { /* (e) parent of source is an ancestor of target */
            	originState.execute(this, new StateEvent( SE_EXIT, "xitionTo"));
                for (depth=ip; depth > 0; --depth)
                {
                	if (mysrc.equals(path[depth]))
                	{
                        // States from path[depth] upward are already active, so entry starts just
                        // below them.
                        ip = depth - 1; // mysrc is already entered
                        done = true;
                        break;
                    }
                }
            }
        }
        if (!done)
        {
            /* (f) check all superstates of source */
            while (mysrc.isNotNull())
            {
	            for (depth=ip; depth > 0; --depth)
	            {
                    if (mysrc.equals(path[depth]))
	                {
                        ip = depth - 1;
                        done = true;
                        break;
	                }
                }
	            if (done)
	                break; // outer while
                else
                { // execute the exit handler for the current source 
                	mysrc.execute(this, new StateEvent( SE_EXIT, "xitionTo"));
                	mysrc.assignFrom(mysrc.execute(this, new StateEvent( SE_ELICIT_PARENT, "xitionTo")));
                }
            }
        }

        if (done)
        { /* new state found? */
            /* retrace the entry path in reverse (desired) order... */
            for ( ; ip > 0; --ip)
            {
            	// Entry runs from the outermost new state down to the target.
            	path[ip].execute(this, new StateEvent( SE_ENTRY, "xitionTo"));
            }
            this.currentState.assignFrom(target);
            /* drill into the target hierarchy... */
            while (target.execute(this, new StateEvent(SE_INIT, "xitionTo")).equals(initTransitioned))
            {
                target.assignFrom(this.currentState);
                target.execute(this, new StateEvent( SE_ENTRY, "xitionTo"));
            }
        }
    }

    /**
     * 
     * target is the state that has to confirm that it (or one of its parents)
     * is the current state.
     */
    boolean isInState( StateHandle target)
    {
        StateHandle currentState = new StateHandle(this.currentState);
        // True when target is the current state or any of its ancestors.
        for ( ; currentState.isNotNull(); currentState.assignFrom(currentState.execute( this, new StateEvent( SE_ELICIT_PARENT, "isInState"))))
        	if (currentState.equals(target))
        		return true;
        return false;
    }

	/**
	 * Passes the event to the current state and then to each state it returns
	 * until a state returns no further state.
	 */
	void smDispatchEvent( StateEvent signal)
	{
		log.info( "----- sm go ----");
		// Each state handles the event and returns its parent to pass it upward, or an empty
		// handle to stop.
		originState.assignFrom(currentState);
		do
		{
			originState.assignFrom(originState.execute( this, signal));
		} while (originState.isNotNull());
		log.info( "----- sm done ----");
	}

	/**
     * Initialize the state-machine
     * The top-most initial transition must be taken
     */
    void smInit()
    {
    	new StateHandle();
    	// The initial state's INIT handler is expected to set currentState through
    	// initialXitionTo.
    	originState.execute(this, new StateEvent( SE_INIT, "smInit"));
        currentState.execute(this, new StateEvent(SE_ENTRY, "smInit"));
        while (currentState.execute(this, new StateEvent(SE_INIT, "smInit")).equals(initTransitioned))
        {
            originState.assignFrom(currentState);
            currentState.execute(this, new StateEvent( SE_ENTRY, "smInit"));
        }
    }

    /**
     * Calls Exit methods of a chain of states up until S_TOP.
     */
    protected void smTerm()
	{
		// Exits run from the innermost state outward to the top.
		StateHandle exitState = new StateHandle(currentState);
	    while (exitState.isNotNull())
		{
	    	exitState.execute( this, new StateEvent( SE_EXIT, "smTerm"));
			exitState.assignFrom( exitState.execute( this, new StateEvent( SE_ELICIT_PARENT, "smTerm")));
		}
        currentState.assignFrom(S_TOP); /* adjust to the top */
	    originState.assignFrom(initialState);
	}	
	
	
	void smUnhandledEventHook( StateEvent e)
	{
		log.warn( "Unhandled event %s in %s -- silently ignored...", e, clientObjectName);
	}

	
	void setHSMClientNameTo( String name)
	{
		clientObjectName = name;
	}
}
