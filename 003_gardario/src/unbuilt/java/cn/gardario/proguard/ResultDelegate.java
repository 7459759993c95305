/*
 * Connects a BaseDelegate to its owner so that each result holder is created as the owner's inner
 * ResultHolderImpl, bound to this delegate's handle.
 */
package cn.gardario.proguard;

class ResultDelegate extends BaseDelegate {
    final DelegateOwner owner;

    ResultDelegate(DelegateOwner owner, ServiceSession serviceSession,
                   RequestContext requestContext, ThreadPolicy threadPolicy) {
        super(serviceSession, requestContext, threadPolicy);
        this.owner = owner;
    }

    @Override
    protected ResultHolder createResultHolder() {
        return this.owner.outer.new ResultHolderImpl(getHandle());
    }
}
