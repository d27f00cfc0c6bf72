// Keeps the PopAds script from taking hold of the page.
(function() {
    try {
        Object.defineProperty(window, 'PopAds', { configurable: false, get: function() { return undefined; }, set: function() {} });
        Object.defineProperty(window, 'popns', { configurable: false, get: function() { return undefined; }, set: function() {} });
    } catch (e) {}
})();
