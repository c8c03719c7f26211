// Stand-in for the Audience Network SDK (not reachable here): an ad. None is ever loaded here.
package com.facebook.ads

interface Ad
