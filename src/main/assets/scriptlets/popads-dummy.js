// Inert PopAds objects for pages that check that the script loaded.
(function() {
    if (window.PopAds === undefined) {
        try { window.PopAds = {}; } catch (e) {}
    }
})();
