package scope

interface Trigger

interface ValueTrigger<Q>

interface ParamTrigger<P, Q>
