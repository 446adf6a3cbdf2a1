package A

class k0_2
