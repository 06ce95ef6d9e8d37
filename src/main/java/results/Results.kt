package results

import channels.CallResult

/** The reply to one method call, as the host hands it in. */
interface MethodResult : CallResult
