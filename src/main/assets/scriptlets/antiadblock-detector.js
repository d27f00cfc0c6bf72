// Makes common ad-block checks see ads as allowed.
window.canRunAds = true;
window.isAdBlockActive = false;
window.adblockDetected = false;
