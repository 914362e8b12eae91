// Stand-in for the OPPO push SDK's service base class for the older action, which no registry
// here serves; it delivers as DataMessageCallbackService does.
package com.heytap.msp.push.service;

public class CompatibleDataMessageCallbackService extends DataMessageCallbackService
{
}
