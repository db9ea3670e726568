package fragment

/**
 * Gives FragmentViewModelFactory the fragment whose context the view model gets.
 */
interface FragmentHost {
    /**
     * Typed as Any, so it must be cast before it is used as a fragment.
     */
    val fragment: Any
}
